/*
 * Measures foreground time through activity lifecycle callbacks. invoke registers once on the
 * Application, each resume stamps the monotonic clock, and the next pause or stopTrackingTime adds
 * the whole seconds since then to the stored game time. Resetting resumedAt to 0 marks that no
 * interval is open, so a pause without a prior resume adds nothing.
 */
package com.melteno.statistics.usecase.reyun.game

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.SystemClock
import com.melteno.data.statistics.repository.TimeStatisticsRepository
import kotlinx.coroutines.runBlocking

/**
 * Adds the time between an activity's resume and its pause to the stored game time.
 */
class GameForegroundTimeTrackingUseCase(
    private val timeStatisticsRepository: TimeStatisticsRepository
) : Application.ActivityLifecycleCallbacks {
    private var application: Application? = null
    private var resumedAt = 0L

    operator fun invoke(application: Application) {
        // A second invoke is ignored, so the callbacks are never registered twice.
        if (this.application != null) return
        this.application = application
        application.registerActivityLifecycleCallbacks(this)
    }

    fun stopTrackingTime() {
        saveElapsed()
        application?.unregisterActivityLifecycleCallbacks(this)
        application = null
    }

    private fun saveElapsed() {
        if (resumedAt == 0L) return
        // Integer division drops the fraction: 2,999 ms adds 2 seconds, and the remainder is not
        // carried over.
        val seconds = (SystemClock.elapsedRealtime() - resumedAt) / 1000
        resumedAt = 0L
        runBlocking { timeStatisticsRepository.saveGameSeconds(seconds, add = true) }
    }

    override fun onActivityResumed(activity: Activity) {
        resumedAt = SystemClock.elapsedRealtime()
    }

    override fun onActivityPaused(activity: Activity) = saveElapsed()
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
