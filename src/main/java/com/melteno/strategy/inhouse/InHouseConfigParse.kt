package com.melteno.strategy.inhouse

import com.melteno.googlead.common.model.DGAdType
import org.json.JSONObject

/**
 * The mediation_InHouse config: "rewardVideo" and "fullscreen" each give "isDisable" and the
 * "placement_id" of their in-house placement (whose network entries DGAdConfig reads).
 */
class InHouseConfigParse(config: JSONObject) {
    private val rewardVideo: JSONObject = config.optJSONObject("rewardVideo") ?: JSONObject()
    private val fullscreen: JSONObject = config.optJSONObject("fullscreen") ?: JSONObject()

    val isDisableRewardVideo: Boolean = rewardVideo.optBoolean("isDisable", false)
    val isDisableInterstitial: Boolean = fullscreen.optBoolean("isDisable", false)

    /** Placement id per ad type; a type without one is absent. */
    val placements: Map<DGAdType, Any?> = mapOf(
        DGAdType.RewardedVideo to rewardVideo.optString("placement_id").ifEmpty { null },
        DGAdType.Interstitial to fullscreen.optString("placement_id").ifEmpty { null }
    )
}
