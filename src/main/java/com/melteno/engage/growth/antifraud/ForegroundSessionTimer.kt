package com.melteno.engage.growth.antifraud

import android.os.SystemClock

/**
 * Foreground time: a session runs from onForeground to onBackground, and its length is added to
 * the install day's bucket in AntiFraudState.
 */
internal object ForegroundSessionTimer {
    private var startMs = -1L
    private var lastSessionMs = 0L

    @Synchronized
    fun onForeground() {
        if (startMs < 0) startMs = SystemClock.elapsedRealtime()
    }

    @Synchronized
    fun onBackground() {
        if (startMs < 0) return
        lastSessionMs = SystemClock.elapsedRealtime() - startMs
        startMs = -1L
        AntiFraudState.addSessionMillis(InstallDay.current(), lastSessionMs)
    }

    /** The running session, or the one just ended while in the background. */
    @Synchronized
    fun currentSessionSeconds(): Long =
        (if (startMs < 0) lastSessionMs else SystemClock.elapsedRealtime() - startMs) / 1000

    @Synchronized
    fun currentCumulativeForegroundSeconds(): Long =
        (AntiFraudState.getTotalSessionMillis() + if (startMs < 0) 0 else SystemClock.elapsedRealtime() - startMs) / 1000
}
