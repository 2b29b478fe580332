/*
 * Opens a share chooser, either for a file or for the app itself. Both paths end in sendIntent,
 * which builds an ACTION_SEND intent with an optional subject and text, attaches the file as a
 * stream URI, and starts a chooser from the given context. shareFile derives the MIME type from
 * the extension when none is passed. shareApp first saves the app icon as an image, then shares it
 * with a message built from the package details.
 */
package com.evrarel.whatsappdownloader.helpers

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.v4.content.FileProvider
import com.evrarel.utils.getApp
import com.evrarel.doload.R
import com.evrarel.frame.util.report
import com.evrarel.frame.util.ImageSaver
import android.graphics.drawable.BitmapDrawable
import java.io.File

class ShareHelper {

    companion object Sharer {
        /**
         * The extension is the text after the last dot of the file name: "a.mp4" gives video/mp4
         * and "a.jpg" gives image/jpg. split always returns at least one piece.
         */
        private fun getMimeType(path: String): String? {
            val fileName = File(path).name
            val ext = fileName.split(".").lastOrNull()
            ext?.let {
                if (it == "mp4") return "video/mp4"
                return "image/$it"
            }
            return null
        }

        private fun sendIntent(context: Context, path: String, mimeType: String, subject: String?, text: String?) {
            val file = File(path)

            val intent = Intent(Intent.ACTION_SEND)

            if (subject != null)
                intent.putExtra(Intent.EXTRA_SUBJECT, subject)

            if (text != null)
                intent.putExtra(Intent.EXTRA_TEXT, text)

            intent.type = mimeType

            try {
                // On Nougat and later, the URI comes from FileProvider using the authority
                // packageName + ".FileProvider", and read and write grants are added. Earlier
                // versions pass a file URI. If no provider matches that authority, getUriForFile
                // throws and the catch below handles it.
                val uri = if (isAtLeastNougat) {
                    val authority = "${context.packageName}.FileProvider"
                    FileProvider.getUriForFile(context.applicationContext, authority, file).also {
                        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                } else {
                    Uri.fromFile(file)
                }

                intent.putExtra(Intent.EXTRA_STREAM, uri)


                val chooser = Intent.createChooser(intent, getApp().getString(R.string.domo_share_by))
                // NEW_TASK lets the chooser start from a context that is not an Activity.
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(chooser)

            } catch (e: Exception) {
                // Failures are reported, not rethrown, so callers get no error back.
                e.report()
            }
        }

        fun shareApp(context: Context) {
            try {
                val packageManager = context.packageManager
                val packageInfo = packageManager.getPackageInfo(context.packageName, 0)
                val applicationInfo = packageInfo.applicationInfo

                val domoTitle = context.getString(R.string.domo_share_message_title)
                val appName = packageInfo.applicationInfo.loadLabel(packageManager)
                val domoMessage = context.getString(R.string.domo_share_message,
                        appName, packageInfo.versionName, packageInfo.packageName, packageInfo.applicationInfo.loadLabel(packageManager))

                // If the icon does not load as a BitmapDrawable, this cast throws, and the outer
                // catch then ends the share.
                val drawable = applicationInfo.loadIcon(packageManager) as BitmapDrawable

                // The saved bitmap's path is shared as image/png with the title and message.
                val path = ImageSaver.save(context, drawable.bitmap, false)
                sendIntent(context, path, "image/png", domoTitle, domoMessage)
            } catch (e: Exception) { e.printStackTrace() }
        }

        fun shareFile(context: Context, path: String, mimeType: String? = null) {
            // An explicit mimeType wins. If none is passed and none can be derived, nothing is
            // shared.
            val type = mimeType?: getMimeType(path)
            type?.let {
                sendIntent(context, path, it, null, null)
            }
        }
    }
}
