/*
 * Builds a deduplicated list of trimmed, non-blank unit IDs from the Max cloud config, choosing
 * per ad type between the legacy parser and the dynamic parser. The dynamic parser's disable check
 * runs first; then algo_default routes to the legacy parser, a key known to the dynamic registry
 * routes to the dynamic parser, and anything else contributes nothing.
 */
package com.melteno.strategy.max

import com.melteno.googlead.common.model.DGAdType
import com.melteno.strategy.dynamicmax.parse.DynamicMaxConfigParse
import com.melteno.strategy.dynamicmax.registry.DynamicMaxAlgorithmRegistry
import com.melteno.strategy.max.parse.MaxConfigParse
import org.json.JSONObject

/**
 * Max 云端配置里的 unitId 收集器。
 *
 * 只统计 `algo_default` 和已注册动态算法（[DynamicMaxAlgorithmRegistry]）对应的 unitId。
 */
object MaxUnitIdCollector {

    fun collect(
        jsonObject: JSONObject,
        legacyParse: MaxConfigParse,
        dynamicParse: DynamicMaxConfigParse,
    ): List<String> {
        return MaxConfigMode.supportedAdTypes
            .flatMap { adType ->
                when {
                    dynamicParse.isDisable(adType) -> emptyList()
                    MaxConfigMode.getAlgorithmKey(jsonObject, adType) == MaxConfigMode.DEFAULT_ALGORITHM_KEY ->
                        getLegacyUnitIds(legacyParse, adType)
                    // A null key stays null through let, fails the == true test and falls to the
                    // empty branch.
                    MaxConfigMode.getAlgorithmKey(jsonObject, adType)
                        ?.let(DynamicMaxAlgorithmRegistry::contains) == true ->
                        dynamicParse.getUnitIds(adType)
                    else -> emptyList()
                }
            }
            .map(String::trim)
            .filter(String::isNotEmpty)
            .distinct()
    }

    /**
     * The legacy parser's own disable flags still apply here, so an algo_default type can yield
     * nothing; a null config becomes an empty list through orEmpty.
     */
    private fun getLegacyUnitIds(legacyParse: MaxConfigParse, adType: DGAdType): List<String> {
        return when (adType) {
            DGAdType.RewardedVideo -> {
                if (legacyParse.isDisableRewardVideo()) emptyList()
                else legacyParse.getRewardedVideoConfig()?.unitId.orEmpty()
            }

            DGAdType.Interstitial -> {
                if (legacyParse.isDisableInterstitial()) emptyList()
                else legacyParse.getInterstitialConfig()?.unitId.orEmpty()
            }

            DGAdType.Banner -> {
                if (legacyParse.isDisableBanner()) emptyList()
                else legacyParse.getBannerConfig()?.unitId.orEmpty()
            }

            else -> emptyList()
        }
    }
}
