/*
 * Maps each day's stored revenue to a rank taken from the country's topN thresholds. The
 * thresholds are read as a flow, and the per-day revenue is read once per threshold emission.
 */
package com.melteno.statistics.usecase.reyun.revenue

import com.melteno.common.model.statistics.Country
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Ranks a day's revenue against the country's "topN" thresholds: the smallest N whose threshold
 * it reaches, 0 when it reaches none.
 */
class GetDayTopRevenueRankUsecase(
    private val getTopRevenueUsecase: GetTopRevenueUsecase,
    private val getLTVUsecase: GetLTVUsecase
) {
    /**
     * Builds the map for days 1..day and keeps only the entry for the last day.
     */
    operator fun invoke(country: Country, day: Int): Flow<Int> =
        getAverageDayRankMap(country, day).map { it[day] ?: 0 }

    /**
     * Keys not of the form top<number> are skipped, and the rest are sorted by N ascending. Each
     * day takes the first N whose threshold its revenue meets. With top10=5.0 and top50=1.0,
     * revenue 2.0 ranks 50 and revenue 0.0 ranks 0.
     */
    fun getAverageDayRankMap(country: Country, days: Int): Flow<Map<Int, Int>> =
        getTopRevenueUsecase().map { topRevenue ->
            val tops = topRevenue.dauRevenue[country.name]?.aggr_top.orEmpty()
                .mapNotNull { (key, value) -> key.removePrefix("top").toIntOrNull()?.let { it to value } }
                .sortedBy { it.first }
            getLTVUsecase.getLtvByDayMap(days).mapValues { (_, ltv) ->
                tops.firstOrNull { ltv > 0 && ltv >= it.second }?.first ?: 0
            }
        }
}
