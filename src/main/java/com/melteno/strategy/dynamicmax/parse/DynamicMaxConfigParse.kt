/*
 * Reads a JSON ad configuration that holds one section per ad type plus an extra block of
 * blocked-channel flags. A section can be switched off with isDisable or can name an algorithm.
 * That algorithm's own settings under algorithms_config, together with priceConfig and
 * allMediation, go to DynamicMaxAlgorithmRegistry to collect unit IDs. Nothing is cached, so every
 * call reads the JSONObject again.
 */
package com.melteno.strategy.dynamicmax.parse

import com.melteno.googlead.common.model.DGAdType
import com.melteno.strategy.dynamicmax.registry.DynamicMaxAlgorithmRegistry
import org.json.JSONObject

class DynamicMaxConfigParse(
    private val jsonObject: JSONObject,
    private val priceConfig: JSONObject = JSONObject(),
    private val allMediation: ArrayList<String> = arrayListOf(),
) {
    companion object {
        private const val KEY_IS_DISABLE = "isDisable"
        private const val KEY_ALGORITHMS = "algorithms"
        private const val KEY_ALGORITHMS_CONFIG = "algorithms_config"

        /**
         * Only these three types have a section; any other DGAdType finds no config, so it counts
         * as enabled yet has no algorithm and no unit IDs.
         */
        private val AD_TYPE_CONFIG_KEYS =
            mapOf(
                DGAdType.RewardedVideo to "rewardVideo",
                DGAdType.Interstitial to "fullscreen",
                DGAdType.Banner to "banner",
            )
    }

    fun getAdTypeConfig(adType: DGAdType): JSONObject? {
        AD_TYPE_CONFIG_KEYS[adType]?.let { keyName ->
            return jsonObject.optJSONObject(keyName)
        }
        return null
    }

    fun isDisable(adType: DGAdType): Boolean = getAdTypeConfig(adType)?.optBoolean(KEY_IS_DISABLE, false) ?: false

    fun getAlgorithmKey(adType: DGAdType): String? {
        if (isDisable(adType)) return null

        val config = getAdTypeConfig(adType)
        // A missing key reads as an empty string, and a blank name means no algorithm.
        val algorithm = config?.optString(KEY_ALGORITHMS)?.trim()
        return if (algorithm.isNullOrEmpty()) null else algorithm
    }

    fun getDisableAutoRetry(): Boolean = jsonObject.optBoolean("disable_auto_retry")

    fun getAmazonAppId(): String = jsonObject.optString("amazon_app_key")

    /**
     * Unit IDs of the three types are trimmed, blanks are dropped and duplicates are removed,
     * keeping first-seen order.
     */
    fun getAllUnitId(): List<String> =
        AD_TYPE_CONFIG_KEYS.keys.flatMap { type ->
            getUnitIds(type)
        }.map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()

    fun getUnitIds(adType: DGAdType): List<String> {
        val algorithmKey = getAlgorithmKey(adType) ?: return emptyList()
        // Missing configs are replaced by empty objects so the registry always gets non-null
        // input.
        val adConfig = getAdTypeConfig(adType) ?: JSONObject()
        val algConfig = getAlgorithmConfig(adType, algorithmKey) ?: JSONObject()

        return DynamicMaxAlgorithmRegistry.collectMaxUnitIds(
            algorithmKey,
            adType,
            algConfig,
            adConfig,
            priceConfig,
            allMediation,
        )
    }

    fun getAlgorithmConfig(
        adType: DGAdType,
        algorithmKey: String,
    ): JSONObject? =
        getAdTypeConfig(adType)
            ?.optJSONObject(KEY_ALGORITHMS_CONFIG)
            ?.optJSONObject(algorithmKey)

    /**
     * 获取广告类型下的禁用渠道配置
     * Map<String, String>
     * key -> AttributionId
     * value -> 配置值（去除首尾空白）
     */
    fun getBlockedChannels(adTypeKey: String): Map<String, String> {
        if (adTypeKey == "init") return getInitBlockedChannels()
        val extraConfig = jsonObject.optJSONObject("extra") ?: return emptyMap()
        val typeConfig = extraConfig.optJSONObject(adTypeKey) ?: return emptyMap()

        // Each FunctionClose_ key becomes an entry without the prefix, so "FunctionClose_abc": " 1
        // " gives abc to 1.
        return typeConfig
            .keys()
            .asSequence()
            .filter { it.startsWith("FunctionClose_") }
            .associate { key ->
                val attributionId = key.removePrefix("FunctionClose_")
                val value =
                    typeConfig
                        .optString(key)
                        .trim()
                attributionId to value
            }.plus(getInitBlockedChannels().mapValues { "" })
    }

    private fun getInitBlockedChannels(): Map<String, String> {
        val extraConfig = jsonObject.optJSONObject("extra") ?: return emptyMap()
        // Includes native, which has no entry in AD_TYPE_CONFIG_KEYS.
        val typeKeys = listOf("banner", "fullscreen", "rewardVideo", "native")

        return typeKeys
            .asSequence()
            .mapNotNull { adTypeKey -> extraConfig.optJSONObject(adTypeKey) }
            .flatMap { typeConfig ->
                typeConfig
                    .keys()
                    .asSequence()
                    .filter { it.startsWith("FunctionClose_") }
                    .mapNotNull { key ->
                        val attributionId = key.removePrefix("FunctionClose_")
                        val value =
                            typeConfig
                                .optString(key)
                                .trim()
                        // Only keys whose trimmed value is blank are kept, so every value in this
                        // map is empty.
                        if (value.isNotEmpty()) return@mapNotNull null
                        attributionId to value
                    }
            }.associate { it }
    }
}
