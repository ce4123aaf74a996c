/*
 * Applies the shared checks before an event is sent. Missing or blank JSON, and events that
 * shouldSend rejects, return false. Exceptions from track are logged and become false, so callers
 * only ever receive a Boolean.
 */
package com.melteno.googlead.event.ta

import com.melteno.googlead.common.model.DGAdInfo
import com.melteno.googlead.common.utils.DGAdLog

internal class DGAdTAReporter(
    private val shouldSend: (String) -> Boolean,
    private val track: (String, String) -> Boolean
) {
    fun trackEventFromExtras(adInfo: DGAdInfo, eventName: String): Boolean {
        // The event name doubles as the extras key, and a missing or blank entry returns false
        // before shouldSend is ever consulted.
        val paramsJson = adInfo.responseExtras?.getString(eventName)?.takeIf { it.isNotBlank() }
            ?: return false
        return trackEvent(eventName, paramsJson)
    }

    fun trackEvent(eventName: String, paramsJson: String?): Boolean {
        val params = paramsJson?.takeIf { it.isNotBlank() } ?: return false
        if (!shouldSend(eventName)) {
            DGAdLog.d(TAG, "线上配置不需要发送TA事件")
            return false
        }
        return try {
            DGAdLog.d(TAG, "track $eventName params: $params")
            track(eventName, params)
        } catch (e: Exception) {
            DGAdLog.e(TAG, "track $eventName failed: ${e.message}")
            false
        }
    }

    private companion object {
        private const val TAG = "DGAdTA"
    }
}
