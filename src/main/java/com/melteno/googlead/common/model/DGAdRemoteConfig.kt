package com.melteno.googlead.common.model

import org.json.JSONObject

/**
 * Switches read by the ad event modules (is_send_ad_ta_event...). Filled from the fetched ad
 * config's globalConfig; a key that was never filled reads as its default.
 */
class DGAdRemoteConfig private constructor() {
    private var config = JSONObject()

    fun update(json: JSONObject?) {
        config = json ?: JSONObject()
    }

    fun getBoolForKey(key: String, default: Boolean): Boolean = config.optBoolean(key, default)

    companion object {
        private val instance = DGAdRemoteConfig()

        @JvmStatic
        fun getInstance(): DGAdRemoteConfig = instance
    }
}
