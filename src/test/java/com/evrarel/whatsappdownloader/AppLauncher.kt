/*
 * A manual run of the whole app rather than a check. It boots the app with native rendering,
 * optionally seeds the status folder, grants storage access and waits for loading. It then prints
 * both lists row by row and writes a screenshot to target/screenshot.png. Nothing is asserted, so
 * it fails only when the app throws.
 */
package com.evrarel.whatsappdownloader

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Environment
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.evrarel.doload.R
import com.evrarel.whatsappdownloader.helpers.StoragePaths
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.io.FileOutputStream

/**
 * The start, not a test (surefire's name patterns leave it out of the test run): the README's start
 * command runs it. Robolectric hosts the app: it creates DMApplication from the manifest, this
 * copies the files of $STATUS_FILES (if set) into the device's WhatsApp/Media/.Statuses, starts
 * MainActivity, allows the storage request as a user would, prints each tab's rows and saves a
 * picture of the screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @Test
    fun start() {
        // Storage counts as mounted before the status folder is created and the activity starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        System.getenv("STATUS_FILES")?.let { source ->
            val statusDir = StoragePaths.getStatusDir().apply { mkdirs() }
            // Only regular files are copied, overwriting same-named ones; a source that is not a
            // folder gives null and copies nothing.
            File(source).listFiles()?.filter { it.isFile }?.forEach { it.copyTo(File(statusDir, it.name), true) }
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val permission = Manifest.permission.WRITE_EXTERNAL_STORAGE
        shadowOf(activity.application).grantPermissions(permission)
        // The permission is granted on the shadow first so later checks pass, then the same result
        // reaches the activity's callback as a user's tap would deliver it.
        activity.onRequestPermissionsResult(10, arrayOf(permission), intArrayOf(PackageManager.PERMISSION_GRANTED))
        val statuses = activity.findViewById<RecyclerView>(R.id.rvDownload)
        // About three seconds of real time (100 rounds of 30 ms) lets background loading post its
        // results to the main looper.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(30)
        }

        for ((tab, list) in listOf("Statuses" to statuses, "Saved" to activity.findViewById<RecyclerView>(R.id.rvFolder))) {
            val adapter = list.adapter ?: continue
            // Both adapters expose getFiles, which is read by reflection because their classes
            // differ.
            @Suppress("UNCHECKED_CAST")
            val files = adapter.javaClass.getMethod("getFiles").invoke(adapter) as List<File>
            println("$tab tab: ${files.size} files, ${adapter.itemCount} rows")
            for (position in 0 until adapter.itemCount) {
                // Rows not laid out on screen have no view holder, so their ad title prints empty.
                val row = list.findViewHolderForAdapterPosition(position)?.itemView
                val ad = listOf(R.id.nativeInstallAppView, R.id.nativeContentView).mapNotNull { row?.findViewById<View>(it) }
                        .firstOrNull { it.visibility == View.VISIBLE }?.findViewById<TextView>(R.id.tvAdTitle)
                // View type 0 marks an ad row.
                println("  row $position: " + if (adapter.getItemViewType(position) == 0) "ad ${ad?.text ?: ""}" else "file")
            }
            files.forEach { println("  file ${it.name}") }
        }

        val screen = activity.window.decorView
        // The bitmap takes the decor view's laid-out size.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        val png = File("target/screenshot.png").absoluteFile
        FileOutputStream(png).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $png")
    }
}
