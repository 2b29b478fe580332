/*
 * Extension helpers that reach the application through ApplicationProxy, so each one throws
 * IllegalStateException if ApplicationProxy.init has not run yet.
 */
package com.evrarel.utils

import android.app.Application
import android.content.Intent
import android.util.TypedValue
import android.widget.Toast
import com.evrarel.appcontext.ApplicationProxy

fun Any.getApp(): Application = ApplicationProxy.requireApplication()

fun Int.dpToPx(): Int {
    val resources = getApp().resources
    // At a density of 2.0, 16.dpToPx() gives 32.0, and toInt drops any fraction.
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, toFloat(), resources.displayMetrics).toInt()
}

fun Any.showToast(text: Any, isLonger: Boolean = false) {
    // An Int is read as a string resource id, and anything else is shown with toString.
    val st = if(text is Int) getApp().getString(text) else text.toString()
    val duration = if(isLonger) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
    Toast.makeText(getApp(), st, duration).show()
}

fun Intent.isIntentResolvable(): Boolean {
    val packageManager = getApp().packageManager
    // Flags of 0 let any matching activity count, and a null result means none can handle it.
    return packageManager.resolveActivity(this, 0) != null
}
