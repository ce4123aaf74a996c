/*
 * Adds one paid revenue amount to three accumulators: the running total, the current time-window
 * day and the current UTC natural day. Both day numbers are computed first, from the first launch
 * time and the current clock. All three keys then change in one edit, so a reader never sees the
 * total updated without its day.
 */
package com.melteno.statistics.usecase.reyun.revenue

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit
import com.melteno.common.model.statistics.Country
import com.melteno.data.statistics.repository.TimeStatisticsRepository
import com.melteno.statistics.usecase.reyun.StatisticsKeys
import com.melteno.statistics.usecase.reyun.game.GetLoginDaysUsecase
import com.melteno.statistics.usecase.reyun.game.GetTimeWindowUsecase
import kotlinx.coroutines.runBlocking

/**
 * Adds paid ad revenue to the total and to the day it was earned on (by time window and by UTC
 * natural day).
 */
class UpdateRevenueUsecase(
    private val statisticsDataStore: DataStore<Preferences>,
    private val getTimeWindowUsecase: GetTimeWindowUsecase,
    private val getLoginDaysUsecase: GetLoginDaysUsecase,
    private val timeStatisticsRepository: TimeStatisticsRepository
) {
    /**
     * Blocks the calling thread until the edit has been written.
     */
    operator fun invoke(revenue: Double, country: Country) = runBlocking {
        val day = getTimeWindowUsecase()
        val utcDay = getLoginDaysUsecase.getUtcNaturalDay(
            timeStatisticsRepository.getFirstLaunchTime(), System.currentTimeMillis()
        )
        // For example, day 2 and UTC day 3 give the keys ltv_day_2 and ltv_utc_day_3. Adding 0.4
        // to stored values 1.0, 0.0 and 0.0 leaves 1.4, 0.4 and 0.4.
        val dayKey = doublePreferencesKey(StatisticsKeys.LTV_DAY_PREFIX + day)
        val utcDayKey = doublePreferencesKey(StatisticsKeys.LTV_UTC_DAY_PREFIX + utcDay)
        statisticsDataStore.edit { prefs ->
            listOf(StatisticsKeys.LTV, dayKey, utcDayKey).forEach { prefs[it] = (prefs[it] ?: 0.0) + revenue }
        }
    }
}
