/*
 * Holds one snapshot of the ad request cache for a single ad type and turns it into
 * ad_request_cache event data. toEventParams maps every field to its snake_case key, and toBundle
 * wraps that map as one JSON string. The four list fields hold free-form maps, so their contents
 * are whatever the caller built.
 */
package com.melteno.googlead.event.requestcache

import android.os.Bundle

import com.melteno.googlead.common.model.DGAdType

import org.json.JSONObject

internal data class DGAdRequestCacheInfo(
    val adType: DGAdType,
    val adfillCount: Int,
    val adfillInterval: Long,
    val adCacheActionInfo: List<Map<String, Any?>>,
    val adRequestInfo: List<Map<String, Any?>>,
    val adInventoryInfo: List<Map<String, Any?>>,
    val adQueueInfo: List<Map<String, Any?>>
) {
    /**
     * The ad type is sent as its enum name, the numbers stay numeric, and each list of maps is
     * passed as is, so JSON conversion nests it as an array of objects.
     */
    fun toEventParams(): Map<String, Any?> {
        return mapOf(
            PARAM_AD_TYPE to adType.name,
            PARAM_ADFILL_COUNT to adfillCount,
            PARAM_ADFILL_INTERVAL to adfillInterval,
            PARAM_AD_CACHE_ACTION_INFO to adCacheActionInfo,
            PARAM_AD_REQUEST_INFO to adRequestInfo,
            PARAM_AD_INVENTORY_INFO to adInventoryInfo,
            PARAM_AD_QUEUE_INFO to adQueueInfo
        )
    }

    /**
     * The Bundle gets a single string entry keyed by the event name, so a reader must parse that
     * JSON to reach any field.
     */
    fun toBundle(): Bundle {
        return Bundle().apply {
            putString(EVENT_NAME, JSONObject(toEventParams()).toString())
        }
    }

    companion object {
        const val EVENT_NAME = "ad_request_cache"
        const val ACTION_ADD = "add"
        const val ACTION_REMOVE = "remove"

        const val PARAM_AD_TYPE = "ad_type"
        const val PARAM_ADFILL_COUNT = "adfill_count"
        const val PARAM_ADFILL_INTERVAL = "adfill_interval"
        const val PARAM_AD_CACHE_ACTION_INFO = "ad_cache_action_info"
        const val PARAM_AD_REQUEST_INFO = "ad_request_info"
        const val PARAM_AD_INVENTORY_INFO = "ad_inventory_info"
        const val PARAM_AD_QUEUE_INFO = "ad_queue_info"

        /**
         * None of these keys are read in this class; toEventParams uses only the seven keys above.
         */
        const val PARAM_AD_ACTION = "ad_action"
        const val PARAM_AD_UNIT_ID = "ad_unit_id"
        const val PARAM_AD_UNIT_NAME = "ad_unit_name"
        const val PARAM_AD_UNIT = "ad_unit"
        const val PARAM_AD_PLATFORM = "ad_platform"
        const val PARAM_AD_ECPM = "ad_ecpm"
        const val PARAM_AD_TIER = "ad_tier"
        const val PARAM_AD_REQUEST_SUCCESS_COUNT = "ad_request_success_count"
        const val PARAM_AD_REQUEST_SUCCESS_DURATION = "ad_request_success_duration"
        const val PARAM_AD_REQUEST_FAIL_COUNT = "ad_request_fail_count"
        const val PARAM_AD_REQUEST_FAIL_TOTAL_DURATION = "ad_request_fail_total_duration"
        const val PARAM_AD_QUEUE_STATUS = "ad_queue_status"
    }
}
