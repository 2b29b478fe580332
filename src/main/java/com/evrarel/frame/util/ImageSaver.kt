/*
 * Helpers for sharing and outreach: one writes a bitmap as a PNG file that can be handed to other
 * apps, and the others start mail and store-page activities, each only when some activity can take
 * the intent.
 */
package com.evrarel.frame.util

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import com.evrarel.utils.isIntentResolvable
import java.io.File
import java.io.FileOutputStream

object ImageSaver {
    /**
     * Writes the bitmap as a PNG into the cache folder, which the app's FileProvider serves, and
     * returns its path. The bitmap is recycled afterwards only when asked to.
     */
    fun save(context: Context, bitmap: Bitmap, recycle: Boolean): String {
        // The name is fixed, so each call overwrites the previous image.
        val file = File(context.cacheDir, "shared_image.png")
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        if (recycle) bitmap.recycle()
        return file.absolutePath
    }

    /**
     * Opens a mail about the app, its name in the subject, to the given address if any.
     */
    fun sendFeedback(context: Context, email: String?) {
        // A null address gives a bare mailto: URI, leaving the recipient for the mail app to fill
        // in.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + (email ?: "")))
        intent.putExtra(Intent.EXTRA_SUBJECT, context.applicationInfo.loadLabel(context.packageManager).toString())
        start(context, intent)
    }

    /**
     * Opens the store page of the given package, or of this app when none is given.
     */
    fun rateApp(context: Context, packageName: String?) {
        start(context, Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + (packageName ?: context.packageName))))
    }

    private fun start(context: Context, intent: Intent) {
        // NEW_TASK because the callers pass the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // When nothing resolves, the intent is dropped silently and no ActivityNotFoundException
        // escapes.
        if (intent.isIntentResolvable()) context.startActivity(intent)
    }
}
