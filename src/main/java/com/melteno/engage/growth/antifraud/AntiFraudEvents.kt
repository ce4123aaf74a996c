/*
 * Sends anti-fraud feature events to AppsFlyer through UnityAppsFlyer.logEvent. Each report method
 * passes a builder lambda to emit. emit writes the current session time, the cumulative foreground
 * time and the install day into a new JSONObject, runs the builder, and sends the object as a JSON
 * string. The shared fields are written first, so a builder that puts the same key replaces them.
 * A JSONException during building is logged, and the event is dropped.
 */
package com.melteno.engage.growth.antifraud

import com.melteno.common.DGLog
import com.melteno.unityappsflyer.UnityAppsFlyer
import java.math.BigDecimal
import org.json.JSONException
import org.json.JSONObject

/**
 * 六个反作弊 AppsFlyer 事件上报。
 *
 * 路由走 [com.melteno.unityappsflyer.UnityAppsFlyer.logEvent]。统一注入三个公共字段：
 *   - feat_current_session_time       = ForegroundSessionTimer.currentSessionSeconds()
 *   - feat_acc_current_session_time   = ForegroundSessionTimer.currentCumulativeForegroundSeconds()
 *   - feat_current_install_day        = InstallDay.current()
 *
 * 失败兜底：构造参数抛 JSONException 只 DGLog.e，并放弃本次上报。
 */
object AntiFraudEvents {

    private const val KEY_CURRENT_SESSION_TIME = "feat_current_session_time"
    private const val KEY_ACC_CURRENT_SESSION_TIME = "feat_acc_current_session_time"
    /**
     * install_day holds the day passed in by the caller. It is separate from
     * feat_current_install_day, which emit always fills from InstallDay.current().
     */
    private const val KEY_INSTALL_DAY = "install_day"
    private const val KEY_CURRENT_INSTALL_DAY = "feat_current_install_day"

    /** 事件名常量。 */
    const val FEAT_GAME_START = "feat_game_start"
    const val FEAT_GAME_FINISH = "feat_game_finish"
    const val FEAT_SESSION = "feat_session"
    const val FEAT_GAME_FINISH_RATE = "feat_game_finish_rate"
    const val FEAT_AD_FS_TIMES = "feat_ad_fs_times"
    const val FEAT_AD_RV_TIMES = "feat_ad_rv_times"

    /** feat_game_start：开局上报。 */
    fun reportGameStart(levelId: Int) =
        emit(FEAT_GAME_START) { it.put("levelId", levelId) }

    /** feat_game_finish：结算上报。 */
    fun reportGameFinish(levelId: Int) =
        emit(FEAT_GAME_FINISH) { it.put("levelId", levelId) }

    /**
     * feat_session。
     * @param totalSessionTimeSec 累计 session 时长（秒）
     * @param perDaySessionSec    每日 session 时长（秒），按下标写入 day{i}_session_time
     */
    fun reportSession(totalSessionTimeSec: Long, perDaySessionSec: List<Long>) =
        emit(FEAT_SESSION) {
            it.put("total_session_time", totalSessionTimeSec)
            // Keys follow the list index starting at zero, so [120, 300] becomes
            // day0_session_time=120 and day1_session_time=300.
            perDaySessionSec.forEachIndexed { i, sec ->
                it.put("day${i}_session_time", sec)
            }
        }

    /** feat_game_finish_rate：rate = finishTimes/startTimes（startTimes<=0 落 0.0）。 */
    fun reportGameFinishRate(installDay: Int, startTimes: Int, finishTimes: Int) {
        // Zero or negative startTimes gives 0.0 instead of a division by zero. For example, 3
        // finishes over 4 starts gives 0.75.
        val rate = if (startTimes <= 0) 0.0 else finishTimes.toDouble() / startTimes.toDouble()
        emit(FEAT_GAME_FINISH_RATE) {
            // JSONObject.put rejects NaN and infinite doubles, and the guard above keeps rate
            // finite.
            it.put("rate", rate)
            it.put("game_start_times", startTimes)
            it.put("game_finish_times", finishTimes)
            it.put(KEY_INSTALL_DAY, installDay)
        }
    }

    /**
     * feat_ad_fs_times。
     *
     * @param extras 额外整型字段，逐项写入参数
     */
    fun reportAdFsTimes(
        installDay: Int,
        value: Int,
        revenue: BigDecimal,
        extras: Map<String, Int>,
    ) = emit(FEAT_AD_FS_TIMES) {
        it.put("value", value)
        it.put("revenue", revenue)
        it.put(KEY_INSTALL_DAY, installDay)
        // Extras are written last, so an extras key equal to value, revenue, install_day or one of
        // the shared feat_ keys replaces the value written earlier.
        for ((k, v) in extras) it.put(k, v)
    }

    /** feat_ad_rv_times。参数同 [reportAdFsTimes]。 */
    fun reportAdRvTimes(
        installDay: Int,
        value: Int,
        revenue: BigDecimal,
        extras: Map<String, Int>,
    ) = emit(FEAT_AD_RV_TIMES) {
        it.put("value", value)
        it.put("revenue", revenue)
        it.put(KEY_INSTALL_DAY, installDay)
        for ((k, v) in extras) it.put(k, v)
    }

    /**
     * 统一注入公共字段 + 自定义 params + UnityAppsFlyer.logEvent。
     * 失败兜底：构造参数 JSONException 时 DGLog.e 并放弃上报。
     */
    private inline fun emit(eventName: String, build: (JSONObject) -> Unit) {
        // A new object is built for each call, so no fields carry over from one event to the next.
        val params = JSONObject()
        try {
            params.put(KEY_CURRENT_SESSION_TIME, ForegroundSessionTimer.currentSessionSeconds())
            params.put(
                KEY_ACC_CURRENT_SESSION_TIME,
                ForegroundSessionTimer.currentCumulativeForegroundSeconds(),
            )
            params.put(KEY_CURRENT_INSTALL_DAY, InstallDay.current())
            // The builder runs inside the try, so a JSONException it throws is caught here as
            // well.
            build(params)
        } catch (e: JSONException) {
            DGLog.e("GrowthSdk-AntiFraud", "build $eventName params error: ${e.message}")
            // Returning here skips logEvent, so a partly built payload is never sent.
            return
        }
        val payload = params.toString()
        DGLog.i("GrowthSdk-AntiFraud", "emit $eventName $payload")
        UnityAppsFlyer.logEvent(eventName, payload)
    }
}
