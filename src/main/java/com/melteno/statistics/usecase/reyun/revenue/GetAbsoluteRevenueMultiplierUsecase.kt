/*
 * Divides the accumulated revenue total by the country's smallest positive aggr_top threshold. It
 * emits again whenever the thresholds or the statistics store change.
 */
package com.melteno.statistics.usecase.reyun.revenue

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import com.melteno.common.model.statistics.Country
import com.melteno.statistics.usecase.reyun.StatisticsKeys
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

/**
 * Total revenue as a multiple of the country's lowest top-revenue threshold; 0.0 without one.
 */
class GetAbsoluteRevenueMultiplierUsecase(
    private val getTopRevenueUsecase: GetTopRevenueUsecase,
    private val statisticsDataStore: DataStore<Preferences>
) {
    operator fun invoke(country: Country): Flow<Double> =
        getTopRevenueUsecase().combine(statisticsDataStore.data) { topRevenue, prefs ->
            val base = topRevenue.dauRevenue[country.name]?.aggr_top.orEmpty().values.filter { it > 0 }.minOrNull()
            // For example, thresholds top10=2.0 and top50=0.5 with a total of 1.5 give 1.5 / 0.5 =
            // 3.0. Zero and negative thresholds are filtered out first, so the divisor is always
            // positive.
            if (base == null) 0.0 else (prefs[StatisticsKeys.LTV] ?: 0.0) / base
        }
}
