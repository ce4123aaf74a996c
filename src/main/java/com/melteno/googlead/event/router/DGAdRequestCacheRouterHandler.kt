/*
 * Turns request-cache tracking events from the router into calls on DGAdRequestCacheTracker, and
 * copies ad-unit status events into the tracker's queue lock state. handle returns true when the
 * event has been consumed here and must not be reported directly. Every ad_request_cache_track
 * event is consumed, even with an unrecognised ad type or operation. ad_unit_status events update
 * the tracker and return false, so they are still reported.
 */
package com.melteno.googlead.event.router

import com.melteno.googlead.common.model.DGAdEvent
import com.melteno.googlead.common.model.DGAdType
import com.melteno.googlead.event.requestcache.DGAdRequestCacheTracker

internal object DGAdRequestCacheRouterHandler {
    private const val EVENT_NAME = "ad_request_cache_track"
    private const val EVENT_AD_UNIT_STATUS = "ad_unit_status"

    private const val PARAM_AD_TYPE = "ad_type"
    private const val PARAM_OPERATION = "operation"
    private const val PARAM_REQUEST_KEY = "request_key"
    private const val PARAM_AD_UNIT_NAME = "ad_unit_name"
    private const val PARAM_WAITING_AD_UNIT_NAMES = "waiting_ad_unit_names"
    private const val PARAM_REQUESTING_AD_UNIT_NAMES = "requesting_ad_unit_names"
    private const val PARAM_QUEUED_AD_UNIT_NAMES = "queued_ad_unit_names"
    private const val PARAM_REQUEST_STATUS = "request_status"
    private const val PARAM_STATUS_BOOL = "status_bool"

    private const val OP_REQUEST_START = "request_start"
    private const val OP_REQUEST_SUCCESS = "request_success"
    private const val OP_REQUEST_FAIL = "request_fail"
    private const val OP_QUEUE_SNAPSHOT = "queue_snapshot"

    fun handle(event: DGAdEvent): Boolean {
        // Status events feed the lock state but are not consumed, so the bridge still passes them
        // to the direct reporter.
        if (event.eventName == EVENT_AD_UNIT_STATUS) {
            updateRequestCacheLockStatus(event)
            return false
        }
        if (event.eventName != EVENT_NAME) {
            return false
        }
        // A missing, unmatched or Unknown ad type drops the event silently: it is neither tracked
        // nor reported.
        val adType = parseAdType(event.properties[PARAM_AD_TYPE] as? String) ?: return true
        // A missing or unrecognised operation matches no branch, yet the event is still consumed
        // below.
        when (event.properties[PARAM_OPERATION] as? String) {
            OP_REQUEST_START ->
                DGAdRequestCacheTracker.onRequestStartWithKey(
                    adType,
                    event.properties[PARAM_REQUEST_KEY] as? String,
                    event.properties[PARAM_AD_UNIT_NAME] as? String
                )

            OP_REQUEST_SUCCESS ->
                DGAdRequestCacheTracker.onRequestSuccessWithKey(
                    adType,
                    event.properties[PARAM_REQUEST_KEY] as? String,
                    event.properties[PARAM_AD_UNIT_NAME] as? String
                )

            OP_REQUEST_FAIL ->
                DGAdRequestCacheTracker.onRequestFailWithKey(
                    adType,
                    event.properties[PARAM_REQUEST_KEY] as? String,
                    event.properties[PARAM_AD_UNIT_NAME] as? String
                )

            // Each list goes through asStringList, so a missing list arrives as empty rather than
            // null.
            OP_QUEUE_SNAPSHOT ->
                DGAdRequestCacheTracker.updateQueueSnapshot(
                    adType,
                    asStringList(event.properties[PARAM_WAITING_AD_UNIT_NAMES]),
                    asStringList(event.properties[PARAM_REQUESTING_AD_UNIT_NAMES]),
                    asStringList(event.properties[PARAM_QUEUED_AD_UNIT_NAMES])
                )
        }
        return true
    }

    private fun updateRequestCacheLockStatus(event: DGAdEvent) {
        val adType = parseAdType(event.properties[PARAM_AD_TYPE] as? String) ?: return
        // A missing or non-list status field skips the whole update; malformed entries inside the
        // list are skipped one at a time.
        val statusList = event.properties[PARAM_REQUEST_STATUS] as? List<*> ?: return
        statusList.forEach { raw ->
            val item = raw as? Map<*, *> ?: return@forEach
            val adUnitId = item[PARAM_AD_UNIT_NAME] as? String ?: return@forEach
            val enabled = item[PARAM_STATUS_BOOL] as? Boolean ?: return@forEach
            // The tracker receives the inverse of status_bool, so an entry with status_bool false
            // locks that unit and one with true unlocks it.
            DGAdRequestCacheTracker.updateQueueLockStatus(adType, adUnitId, !enabled)
        }
    }

    private fun parseAdType(value: String?): DGAdType? {
        if (value.isNullOrBlank()) {
            return null
        }
        // Matches either the enum constant name or its typeName; a match on Unknown becomes null,
        // so it is treated like an unparseable type.
        return DGAdType.values().firstOrNull { it.name == value || it.typeName == value }
            ?.takeIf { it != DGAdType.Unknown }
    }

    private fun asStringList(value: Any?): List<String> {
        // Non-string and blank elements are dropped, so ["a", 3, " ", "b"] becomes ["a", "b"]; a
        // value that is not a list yields an empty list.
        return (value as? List<*>).orEmpty()
            .mapNotNull { it as? String }
            .filter { it.isNotBlank() }
    }
}
