/*
 * Answers Max mediation settings from a top-level config object, a separate price config and a
 * list of mediation names. Per-type getters pass a type's node through getLegacyAdTypeConfig,
 * which prefers algorithms_config.algo_default, then wrap it in a type parser and treat a node
 * without unit IDs as absent. The isDisable* and getAllUnitId methods build on those getters. The
 * extra node supplies per-type extras and FunctionClose_ channel blocks, and price getters read
 * floor prices and percentages with fixed defaults. Nothing is cached, so each call re-reads the
 * JSON and rebuilds parsers.
 */
package com.melteno.strategy.max.parse

import com.melteno.googlead.common.utils.DGAdLog
import org.json.JSONObject

class MaxConfigParse(
    private val jsonObject: JSONObject,
    private val priceConfig: JSONObject,
    private val allMediation: ArrayList<String>,
) {
    /*
     * 是否存在 InHouse
     */
    val isHaveInHouse: Boolean
        get() = allMediation.contains("mediation_InHouse")

    val amazonAppId: String
        get() {
            // A missing key returns "" after logging.
            val amazonAppKey = jsonObject.optString("amazon_app_key")
            if (amazonAppKey.isEmpty()) {
                DGAdLog.e("MaxConfigParse", "严重问题 amazon_app_key 为空")
            }
            return amazonAppKey
        }

    /**
     * An absent key reads as false.
     */
    val disableAutoRetry: Boolean
        get() = jsonObject.optBoolean("disable_auto_retry")

    /**
     * Returns null both when the banner node is missing and when it has no unit IDs. In the second
     * case only the unit ID getter's error is logged, not the missing-config one.
     */
    fun getBannerConfig(): MaxBannerParse? {
        val adTypeDictionary = getLegacyAdTypeConfig("banner")
        return if (adTypeDictionary != null) {
            val config = MaxBannerParse(adTypeDictionary)
            if (config.unitId.isNotEmpty()) {
                return config
            }
            return null
        } else {
            DGAdLog.e("MaxConfigParse", "banner 配置为空, 需要确认 Max 是否有 banner 配置")
            return null
        }
    }

    /**
     * Same flow as getBannerConfig, applied to the fullscreen node.
     */
    fun getInterstitialConfig(): MaxInterstitialParse? {
        val adTypeDictionary = getLegacyAdTypeConfig("fullscreen")
        return if (adTypeDictionary != null) {
            val config = MaxInterstitialParse(adTypeDictionary)
            if (config.unitId.isNotEmpty()) {
                return config
            }
            return null
        } else {
            DGAdLog.e("MaxConfigParse", "interstitial 配置为空, 需要确认 Max 是否有 interstitial 配置")
            return null
        }
    }

    fun getRewardedVideoConfig(): MaxRewardVideoParse? {
        val adTypeDictionary = getLegacyAdTypeConfig("rewardVideo")
        return if (adTypeDictionary != null) {
            val config = MaxRewardVideoParse(adTypeDictionary)
            if (config.unitId.isNotEmpty()) {
                return config
            }
            return null
        } else {
            DGAdLog.e("MaxConfigParse", "rewardVideo 配置为空, 需要确认 Max 是否有 rewardVideo 配置")
            return null
        }
    }

    // 广告类型配置：优先 algorithms_config.algo_default, 否则使用该广告类型节点本身
    private fun getLegacyAdTypeConfig(key: String): JSONObject? {
        val adTypeObj = jsonObject.optJSONObject(key) ?: return null
        // 适配 algorithms_config.algo_default（优先）
        val cfg = adTypeObj.optJSONObject("algorithms_config")
        val algoDefault = cfg?.optJSONObject("algo_default")
        if (algoDefault != null) {
                // 合并外层 isDisable（若存在）
                val merged = JSONObject(algoDefault.toString())
                // An isDisable inside algo_default wins; otherwise the outer one is copied in,
                // e.g. {"isDisable":true,"algorithms_config":{"algo_default":{"unit_id":["a"]}}}
                // yields {"unit_id":["a"],"isDisable":true}.
                if (merged.has("isDisable").not() && adTypeObj.has("isDisable")) {
                    merged.put("isDisable", adTypeObj.optBoolean("isDisable", false))
                }
                return merged
        }
        // Without algo_default the ad-type node is used as-is, so its own unit_id and other keys
        // are read directly.
        return adTypeObj
    }

    fun getBannerExtra(): JSONObject? {
        val extra = jsonObject.optJSONObject("extra")
        extra ?: run {
            DGAdLog.e("MaxConfigParse", "不存在 extra 参数")
            return null
        }
        return extra.optJSONObject("banner")
    }

    fun getInterstitialExtra(): JSONObject? {
        val extra = jsonObject.optJSONObject("extra")
        extra ?: run {
            DGAdLog.e("MaxConfigParse", "不存在 extra 参数")
            return null
        }
        return extra.optJSONObject("fullscreen")
    }

    fun getRewardedVideoExtra(): JSONObject? {
        val extra = jsonObject.optJSONObject("extra")
        extra ?: run {
            DGAdLog.e("MaxConfigParse", "不存在 extra 参数")
            return null
        }
        return extra.optJSONObject("rewardVideo")
    }

    /**
     * Unlike the other extra getters, a missing extra returns null without logging.
     */
    fun getNativeExtra(): JSONObject? {
        val extra = jsonObject.optJSONObject("extra")
        return extra?.optJSONObject("native")
    }

    /**
     * 从 extra 下对应广告类型节点中解析 FunctionClose_ 字段，返回被屏蔽的渠道集合。
     * 同时合并各广告类型中值为空的（全局）屏蔽渠道。
     *
     * @param adTypeKey 当前广告类型的 extra 节点 key（如 "banner"/"fullscreen"/"rewardVideo"/"native"），"init" 时只返回全局屏蔽渠道
     * @return Map<渠道名, 去除首尾空白后的值>
     */
    fun getBlockedChannels(adTypeKey: String): Map<String, String> {
        // init：直接返回全局屏蔽渠道
        if (adTypeKey == "init") {
            // For "init" the per-type node is skipped entirely, and only global channels are
            // returned.
            return getInitBlockedChannels()
        }
        // Without extra or the requested node the result is empty, and global channels are not
        // merged in that case.
        val adConfig = jsonObject.optJSONObject("extra")?.optJSONObject(adTypeKey) ?: return emptyMap()
        val result = mutableMapOf<String, String>()
        val keys = adConfig.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            if (key.startsWith("FunctionClose_")) {
                val channel = key.removePrefix("FunctionClose_")
                val rawVal = adConfig.optString(key).trim()
                result[channel] = rawVal
            }
        }
        // 合并全局屏蔽渠道
        getInitBlockedChannels().keys.forEach { channel ->
            result[channel] = ""
        }
        return result
    }

    /** 解析各广告类型节点中值为空的 FunctionClose_ 字段（全局屏蔽渠道）。 */
    private fun getInitBlockedChannels(): Map<String, String> {
        val extraObj = jsonObject.optJSONObject("extra") ?: return emptyMap()
        val result = mutableMapOf<String, String>()
        // Only these four nodes are scanned. A channel counts as global when any of them has an
        // empty FunctionClose_ value after trimming, even if another node gives it a value.
        val adTypeKeys = listOf("banner", "fullscreen", "rewardVideo", "native")
        for (adTypeKey in adTypeKeys) {
            val adConfig = extraObj.optJSONObject(adTypeKey) ?: continue
            val keys = adConfig.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                if (!key.startsWith("FunctionClose_")) continue
                val channel = key.removePrefix("FunctionClose_")
                val rawVal = adConfig.optString(key).trim()
                if (rawVal.isEmpty()) {
                    result[channel] = ""
                }
            }
        }
        return result
    }

    /**
     * 高分段固定价格配置 Default: 29.97
     */
    fun getFsHighFloorPrice(): Double {
        // A missing section or key, or a value that cannot be converted to a number, falls back to
        // the literal default.
        return priceConfig.optJSONObject("fullscreen")?.optDouble("middle1", 29.97) ?: 29.97
    }

    fun getRvHighFloorPrice(): Double {
        return priceConfig.optJSONObject("rewardVideo")?.optDouble("middle1", 37.17) ?: 37.17
    }

    fun getBannerHighFloorPrice(): Double {
        return priceConfig.optJSONObject("banner")?.optDouble("middle1", 3.02) ?: 3.02
    }

    /**
     * 中等分段固定价格配置 Default: 15.72
     */
    fun getFsMiddleFloorPrice(): Double {
        return priceConfig.optJSONObject("fullscreen")?.optDouble("middle2", 15.72) ?: 15.72
    }

    fun getRvMiddleFloorPrice(): Double {
        return priceConfig.optJSONObject("rewardVideo")?.optDouble("middle2", 21.83) ?: 21.83
    }

    fun getBannerMiddleFloorPrice(): Double {
        return priceConfig.optJSONObject("banner")?.optDouble("middle2", 1.64) ?: 1.64
    }

    /**
     * 高分段百分比配置 Default: 1.3
     */
    fun getFsHighPricePct(): Double {
        // Percent getters follow the same fallback rule: 1.3 for the high band and 1.0 for the
        // middle band in every section.
        return priceConfig.optJSONObject("fullscreen")?.optDouble("bid_pct_high", 1.3) ?: 1.3
    }

    /**
     * 中等分段百分比配置 Default: 1.0
     */
    fun getFsMiddlePricePct(): Double {
        return priceConfig.optJSONObject("fullscreen")?.optDouble("bid_pct_middle", 1.0) ?: 1.0
    }

    fun getRvHighPricePct(): Double {
        return priceConfig.optJSONObject("rewardVideo")?.optDouble("bid_pct_high", 1.3) ?: 1.3
    }

    fun getRvMiddlePricePct(): Double {
        return priceConfig.optJSONObject("rewardVideo")?.optDouble("bid_pct_middle", 1.0) ?: 1.0
    }

    fun getBannerHighPricePct(): Double {
        return priceConfig.optJSONObject("banner")?.optDouble("bid_pct_high", 1.3) ?: 1.3
    }

    fun getBannerMiddlePricePct(): Double {
        return priceConfig.optJSONObject("banner")?.optDouble("bid_pct_middle", 1.0) ?: 1.0
    }

    fun isDisableBanner(): Boolean {
        // A missing config, or one without unit IDs, counts as disabled. Building the config again
        // on each call also repeats its error logs.
        val bannerConfig = getBannerConfig() ?: return true
        return bannerConfig.isDisable
    }

    fun isDisableInterstitial(): Boolean {
        val interstitialConfig = getInterstitialConfig() ?: return true
        return interstitialConfig.isDisable
    }

    fun isDisableRewardVideo(): Boolean {
        val rewardVideoConfig = getRewardedVideoConfig() ?: return true
        return rewardVideoConfig.isDisable
    }

    /**
     * Concatenates banner, fullscreen and reward IDs in that order, keeping duplicates. Disabled
     * types still contribute because isDisable is not checked, and types whose getter returns null
     * add nothing.
     */
    fun getAllUnitId(): List<String> {
        val allUnitId = mutableListOf<String>()
        val bannerConfig = getBannerConfig()
        bannerConfig?.let {
            for (each in it.unitId) {
                allUnitId.add(each)
            }
        }
        val interstitialConfig = getInterstitialConfig()
        interstitialConfig?.let {
            for (each in it.unitId) {
                allUnitId.add(each)
            }
        }
        val rewardedVideoConfig = getRewardedVideoConfig()
        rewardedVideoConfig?.let {
            for (each in it.unitId) {
                allUnitId.add(each)
            }
        }
        return allUnitId
    }

    companion object {
        private const val TAG = "MaxConfigParse"
    }
}
