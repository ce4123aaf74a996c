package com.melteno.unityeventtracking

import android.content.Context
import com.melteno.common.AppContext
import com.melteno.common.DGLog
import com.melteno.eventtracking.EventTracking
import com.melteno.eventtracking.EventTrackingListener
import com.melteno.eventtracking.IEventTracking
import org.json.JSONObject
import kotlin.random.Random

/**
 * The app's event-tracking facade: game level and purchase events and SDK start-up records go
 * through EventTracking to the default platform's listener.
 */
class DGEventTracking private constructor() {
    private val tag = "DGEventTracking"
    private val tracking: IEventTracking = EventTracking()

    /**
     * Enables tracking when [enabled] and this install falls in the sample: each install draws a
     * stored number in 0..99 once and is sampled while it is below [sampleRate] (0 sends nothing,
     * 100 everything).
     */
    fun init(context: Context, enabled: Boolean, sampleRate: Int, platformName: String, listener: EventTrackingListener) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        var draw = prefs.getInt(KEY_SAMPLE, -1)
        if (draw < 0) {
            draw = Random.nextInt(100)
            prefs.edit().putInt(KEY_SAMPLE, draw).apply()
        }
        val sampled = draw < sampleRate
        tracking.setDefaultPlatform(platformName)
        tracking.registerListener(listener)
        tracking.setEnable(enabled && sampled)
        DGLog.i(tag, "init: version=${tracking.version} enabled=$enabled sampleRate=$sampleRate sampled=$sampled")
    }

    /**
     * Runs an SDK's start-up, timing it, and tracks "sdk_init" with its name, duration and result.
     * A failure is reported to the crash log and does not stop the caller.
     */
    fun trackSdk(name: String, init: Runnable) {
        val start = System.currentTimeMillis()
        var success = true
        try {
            init.run()
        } catch (t: Throwable) {
            success = false
            AppContext.recordException(t)
        }
        val duration = System.currentTimeMillis() - start
        AppContext.crashlyticsLog("trackSdk %s %s %dms", name, success, duration)
        tracking.track("sdk_init", JSONObject().put("sdk_name", name).put("duration", duration).put("success", success))
    }

    fun trackGameLevelStarted(properties: JSONObject?) = tracking.track("level_started", properties)

    fun trackGameLevelCompleted(properties: JSONObject?) = tracking.track("level_completed", properties)

    fun trackGameLevelFailed(properties: JSONObject?) = tracking.track("level_failed", properties)

    fun trackGameLevelQuit(properties: JSONObject?) = tracking.track("level_quit", properties)

    fun trackIapStarted(properties: JSONObject?) = tracking.track("iap_started", properties)

    fun trackIapSucceed(properties: JSONObject?) = tracking.track("iap_succeed", properties)

    fun trackIapFailed(properties: JSONObject?) = tracking.track("iap_failed", properties)

    fun setSuperProperty(superProperty: JSONObject) = tracking.setSuperProperty(superProperty)

    fun unsetSuperProperty(keys: Array<String>) = tracking.unsetSuperProperty(keys)

    fun clearSuperProperty() = tracking.clearSuperProperty()

    companion object {
        private const val PREFS = "com.melteno.eventtracking"
        private const val KEY_SAMPLE = "sample_draw"
        private val instance = DGEventTracking()

        @JvmStatic
        fun shared(): DGEventTracking = instance
    }
}
