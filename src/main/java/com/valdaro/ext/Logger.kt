/*
 * Writes debug and error lines to Logcat under one shared tag.
 */
package com.valdaro.ext

import android.util.Log

object Logger {
    private const val TAG = "ValdaroExt"

    fun d(msg: String) {
        Log.d(TAG, msg)
    }

    fun e(msg: String) {
        Log.e(TAG, msg)
    }
}
