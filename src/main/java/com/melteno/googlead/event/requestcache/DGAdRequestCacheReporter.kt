/*
 * Delivers inventory events in two ways. It merges them into the ad's responseExtras bundle, and
 * it logs them as JSON under the "ad_request_cache" event name. reportDirect skips the bundle: it
 * logs, then hands the serialized parameters to an optional registered reporter and returns its
 * result.
 */
package com.melteno.googlead.event.requestcache

import android.os.Bundle
import com.melteno.googlead.common.model.DGAdInfo
import com.melteno.googlead.common.utils.DGAdLog
import org.json.JSONObject

internal object DGAdRequestCacheReporter {
    private const val TAG = "AdRequestCache"

    /**
     * While this is null, reportDirect only logs and returns false.
     */
    private var directReporter: ((String, String) -> Boolean)? = null

    fun setDirectReporter(reporter: ((String, String) -> Boolean)?) {
        directReporter = reporter
    }

    fun report(adInfo: DGAdInfo, eventInfo: DGAdRequestCacheInfo) {
        attach(adInfo, eventInfo)
        log(eventInfo.toEventParams())
    }

    fun attach(adInfo: DGAdInfo, eventInfo: DGAdRequestCacheInfo) {
        // Creates and stores a bundle when the ad has none, so later attaches add to the same
        // bundle.
        val bundle = adInfo.responseExtras ?: Bundle().also { adInfo.responseExtras = it }
        bundle.putAll(eventInfo.toBundle())
    }

    fun reportDirect(eventParams: Map<String, Any?>): Boolean {
        log(eventParams)
        val reporter = directReporter ?: return false
        // A failure in JSON serialization or in the reporter is logged, and false is returned
        // instead of throwing.
        return try {
            reporter("ad_request_cache", JSONObject(eventParams).toString())
        } catch (e: Exception) {
            DGAdLog.e(TAG, "report direct failed: ${e.message.orEmpty()}")
            false
        }
    }

    private fun log(eventParams: Map<String, Any?>) {
        val payload = JSONObject()
        payload.put("event_name", "ad_request_cache")
        payload.put("properties", JSONObject(eventParams))
        DGAdLog.d(TAG, payload.toString())
    }
}
