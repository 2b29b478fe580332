/*
 * Resolves the external storage locations the app uses: an app folder named after the package,
 * created on demand, and the WhatsApp status folder. It also checks whether storage is mounted and
 * whether write permission is granted.
 */
package com.evrarel.whatsappdownloader.helpers

import android.Manifest
import android.os.Environment
import com.evrarel.utils.getApp
import pub.devrel.easypermissions.EasyPermissions
import java.io.File

class StoragePaths {
    companion object Paths {
        /**
         * The path is read once, when the companion is first used.
         */
        private var externalStorage: String = Environment.getExternalStorageDirectory().path
        fun getExternalStoragePath(): String {
            return this.externalStorage
        }

        fun getAppDir(): File {
            val folder = File(getExternalStoragePath(), getApp().packageName)
            // The folder is returned even if mkdirs fails.
            if (!folder.exists()) folder.mkdirs()
            return folder
        }

        fun getStatusDir(): File {
            // The status folder is neither created nor checked.
            return File(getExternalStoragePath(), "/WhatsApp/Media/.Statuses")
        }

        fun isExternalStorageMounted(): Boolean {
            return Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED
        }

        fun hasStoragePermission(): Boolean {
            return EasyPermissions.hasPermissions(getApp(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
    }
}
