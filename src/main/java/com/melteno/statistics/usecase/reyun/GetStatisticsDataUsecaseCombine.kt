/*
 * Builds one StatisticsData snapshot from a positional array of values plus several country- and
 * time-based lookups, then logs and emits it to the collector. Entries of values are cast by
 * index: index 1 must be a Double, index 12 a Map, and indices 0 and 2 through 11 Int, or the cast
 * throws. Each flow-returning lookup contributes only its first emitted value.
 */
package com.melteno.statistics.usecase.reyun

import com.melteno.common.model.event.LgData
import com.melteno.common.model.statistics.Country
import com.melteno.common.model.statistics.StatisticsData
import com.melteno.googlead.common.utils.TKLog
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first
import kotlin.math.min

// Lets the combined array entry be passed where the constructor expects its typed map.
@Suppress("UNCHECKED_CAST")
private fun <T> Any?.uncheckedCast(): T = this as T

internal suspend fun GetStatisticsDataUsecase.combineStatistics(
    collector: FlowCollector<StatisticsData>,
    values: Array<Any?>,
    country: Country
) {
    val timeWindow = getTimeWindowUsecase()
    val loginDays = getLoginDaysUsecase(country)
    val averageDayRank = getDayTopRevenueRankUsecase.getAverageDayRankMap(country, loginDays).first()
    val todayTopRevenueRank = getDayTopRevenueRankUsecase(country, 1).first()
    val absoluteRevenueMultiplier = getAbsoluteRevenueMultiplierUsecase(country).first()
    val ltv = values[1] as Double
    val firstDayLtv = getLTVUsecase.getFirstDayLtv()
    // Ratio of current LTV to first-day LTV, e.g. 0.6 / 0.2 = 3.0; a first-day value of zero or
    // below yields 0.0 rather than dividing.
    val averageDayLtv = if (firstDayLtv > 0) ltv / firstDayLtv else 0.0
    // The first-day LTV is queried again for the LgData value.
    val ltvGrowthInfo = LgData(
        getLTVUsecase.getFirstDayLtv(),
        timeWindow,
        averageDayLtv
    )
    // Both LTV-by-day maps span at most 30 days, so a 45-day window requests 30.
    val ltvByDayMap = getLTVUsecase.getLtvByDayMap(min(timeWindow, 30))
    val firstLaunchTime = timeStatisticsRepository.getFirstLaunchTime()
    val utcNowTime = System.currentTimeMillis()
    // The UTC map is sized by natural days since first launch, measured against the current
    // wall-clock time rather than the time window.
    val utcNaturalDay = getLoginDaysUsecase.getUtcNaturalDay(firstLaunchTime, utcNowTime)
    val ltvByDayUtcMap = getLTVUsecase.getLtvByDayUtcMap(min(utcNaturalDay, 30))
    val statisticsData =
        StatisticsData(
            timeWindow,
            ltv,
            values[0] as Int,
            values[2] as Int,
            values[4] as Int,
            values[5] as Int,
            values[6] as Int,
            values[7] as Int,
            loginDays,
            values[8] as Int,
            values[9] as Int,
            values[10] as Int,
            values[11] as Int,
            todayTopRevenueRank,
            absoluteRevenueMultiplier,
            values[3] as Int,
            averageDayRank,
            ltvGrowthInfo,
            null,
            null,
            ltvByDayMap,
            ltvByDayUtcMap,
            (values[12] as Map<*, *>).uncheckedCast()
        )
    TKLog.d("GetDataUsecase", "StatisticsData: $statisticsData")
    collector.emit(statisticsData)
}
