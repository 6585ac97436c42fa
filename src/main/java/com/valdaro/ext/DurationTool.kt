package com.valdaro.ext

import android.os.SystemClock

object DurationTool {
    /**
     * When the app started, in SystemClock.elapsedRealtime milliseconds.
     */
    var startTime = 0L
        private set

    fun start() {
        startTime = SystemClock.elapsedRealtime()
    }
}
