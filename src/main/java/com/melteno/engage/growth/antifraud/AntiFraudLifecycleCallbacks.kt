/*
 * Drives the foreground session timer from app resume and pause, and checks for a day rollover on
 * each resume. Every pause reports the session seconds, both in total and per install day.
 */
package com.melteno.engage.growth.antifraud

import android.content.Context
import com.melteno.common.AppContext

/** Foreground: timer on, finished days flushed. Background: timer off, feat_session sent. */
internal class AntiFraudLifecycleCallbacks : AppContext.GameLifecycleCallbacks() {
    override fun onAppDidResume(context: Context) {
        ForegroundSessionTimer.onForeground()
        GrowthAntiFraud.checkRollover()
    }

    override fun onAppDidPause(context: Context) {
        // Stopping the timer first adds this session to the totals read below.
        ForegroundSessionTimer.onBackground()
        // Caps the day range at MAX_DAY; for example, day 2 reports buckets 0, 1 and 2.
        val lastDay = minOf(InstallDay.current(), AntiFraudState.MAX_DAY)
        AntiFraudEvents.reportSession(
            AntiFraudState.getTotalSessionMillis() / 1000,
            (0..lastDay).map { AntiFraudState.getSessionMillis(it) / 1000 },
        )
    }
}
