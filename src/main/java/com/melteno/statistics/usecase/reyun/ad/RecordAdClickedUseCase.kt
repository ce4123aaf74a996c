/*
 * Records an ad click by incrementing a single counter in the ad-statistics store.
 */
package com.melteno.statistics.usecase.reyun.ad

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import com.melteno.common.model.statistics.AdLevel
import com.melteno.common.model.statistics.AdType
import com.melteno.statistics.usecase.reyun.StatisticsKeys
import com.melteno.statistics.usecase.reyun.addInt

/**
 * Counts clicks on interstitial and rewarded ads; banner clicks are not counted.
 */
class RecordAdClickedUseCase(private val adStatisticsDataStore: DataStore<Preferences>) {
    operator fun invoke(adType: AdType, adLevel: AdLevel) {
        // adLevel does not change the count: every non-banner click adds exactly one to
        // AD_CLICKS_NO_BANNER.
        if (adType != AdType.BANNER) adStatisticsDataStore.addInt(StatisticsKeys.AD_CLICKS_NO_BANNER)
    }
}
