/*
 * Sends any throwable to the error log under the tag report.
 */
package com.evrarel.frame.util

import android.util.Log

/**
 * Logs the throwable with its stack trace.
 */
fun Throwable.report() {
    Log.e("report", message, this)
}
