/*
 * Logs every ad event as a JSON debug line, then, unless upload is switched off, sends the event
 * name and its JSON-encoded properties through whatever reporter function setDirectReporter last
 * installed.
 */
package com.melteno.googlead.event.router

import com.melteno.googlead.common.utils.DGAdLog
import org.json.JSONObject

internal object DGAdEventReporter {
    private const val TAG = "DGAdEvent"
    private var directReporter: ((eventName: String, paramsJson: String) -> Boolean)? = null

    fun setDirectReporter(reporter: ((eventName: String, paramsJson: String) -> Boolean)?) {
        directReporter = reporter
    }

    fun reportDirect(
        eventName: String,
        eventParams: Map<String, Any?>,
        shouldUploadToTa: Boolean = true
    ): Boolean {
        log(eventName, eventParams)
        // Local-only events are logged and then reported as handled, so they return true even when
        // no reporter is installed.
        if (!shouldUploadToTa) {
            return true
        }
        // With no reporter installed, the upload counts as not done and false is returned.
        val reporter = directReporter ?: return false
        return try {
            val paramsJson = JSONObject(eventParams).toString()
            reporter.invoke(eventName, paramsJson)
        } catch (e: Exception) {
            DGAdLog.e(TAG, "report direct failed: ${e.message ?: ""}")
            false
        }
    }

    private fun log(eventName: String, eventParams: Map<String, Any?>) {
        val logJson = JSONObject().apply {
            put("event_name", eventName)
            put("properties", JSONObject(eventParams))
        }.toString()
        DGAdLog.d(TAG, logJson)
    }
}
