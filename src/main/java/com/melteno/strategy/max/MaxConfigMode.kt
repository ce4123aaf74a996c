/*
 * Maps each supported ad type to its cloud-config section name and reads that section's trimmed
 * "algorithms" string; any other ad type gets no key.
 */
package com.melteno.strategy.max

import com.melteno.googlead.common.model.DGAdType
import org.json.JSONObject

/**
 * Max 云端配置中广告类型与算法 key 的解析。
 */
object MaxConfigMode {
    const val DEFAULT_ALGORITHM_KEY = "algo_default"

    val supportedAdTypes: List<DGAdType> = listOf(
        DGAdType.RewardedVideo,
        DGAdType.Interstitial,
        DGAdType.Banner
    )

    fun getAlgorithmKey(jsonObject: JSONObject?, adType: DGAdType): String? {
        val configKey = getAdTypeConfigKey(adType) ?: return null
        // A missing section or key yields optString's empty default, so blank values end as null;
        // e.g. "fullscreen" holding " algo_default " gives algo_default for Interstitial.
        return jsonObject
            ?.optJSONObject(configKey)
            ?.optString("algorithms")
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
    }

    fun getAdTypeConfigKey(adType: DGAdType): String? = when (adType) {
        DGAdType.RewardedVideo -> "rewardVideo"
        DGAdType.Interstitial -> "fullscreen"
        DGAdType.Banner -> "banner"
        else -> null
    }
}
