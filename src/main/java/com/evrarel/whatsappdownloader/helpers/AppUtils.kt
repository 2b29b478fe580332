/*
 * Small app-wide helpers: a flag for API level N and later, an analytics event logger that can
 * attach one typed parameter, and a file-name check for .mp4.
 */
package com.evrarel.whatsappdownloader.helpers

import android.os.Build
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.evrarel.utils.getApp
import java.io.File

val isAtLeastNougat: Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N

/**
 * A parameter is attached only for a non-blank name with a String or Int value; otherwise the
 * event is sent with an empty bundle.
 */
fun Any.logEvent(eventId: String, param: String? = null, value: Any? = null) {
    val analytics = FirebaseAnalytics.getInstance(getApp())
    val bundle = Bundle()
    if (!param.isNullOrBlank() && value != null) {
        when (value) {
            is String -> bundle.putString(param, value)
            is Int -> bundle.putInt(param, value)
        }
    }

    analytics.logEvent(eventId, bundle)
}

fun File.isMp4File(): Boolean {
    // The suffix check ignores case, so "clip.MP4" matches, and it only looks at the name.
    return name.endsWith(".mp4", true)
}
