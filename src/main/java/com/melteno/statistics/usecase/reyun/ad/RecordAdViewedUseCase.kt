package com.melteno.statistics.usecase.reyun.ad

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import com.melteno.common.model.statistics.AdLevel
import com.melteno.common.model.statistics.AdType
import com.melteno.statistics.usecase.reyun.StatisticsKeys
import com.melteno.statistics.usecase.reyun.addInt

/**
 * Banners count nowhere. Interstitials and rewarded ads count as ads; rewarded ones also as
 * rewards, interstitials as "any interstitial"; HIGH level as advanced, MEDIUM as intermediate,
 * and either of the two as mixed.
 */
class RecordAdViewedUseCase(private val adStatisticsDataStore: DataStore<Preferences>) {
    operator fun invoke(adType: AdType, adLevel: AdLevel) {
        if (adType == AdType.BANNER) return
        val keys = mutableListOf(StatisticsKeys.AD_COUNT_NO_BANNER)
        if (adType == AdType.REWARDED) keys += StatisticsKeys.REWARD_AD_COUNT
        if (adType == AdType.INTERSTITIAL) keys += StatisticsKeys.ANY_INTERSTITIAL_AD_COUNT
        if (adLevel == AdLevel.HIGH) keys += StatisticsKeys.ADVANCED_AD_COUNT
        if (adLevel == AdLevel.MEDIUM) keys += StatisticsKeys.INTERMEDIATE_AD_COUNT
        if (adLevel != AdLevel.LOW) keys += StatisticsKeys.MIXED_INTERSTITIAL_AD_COUNT
        adStatisticsDataStore.addInt(*keys.toTypedArray())
    }
}
