/*
 * Reads per-day revenue from one snapshot of the statistics store, keyed by time-window day or by
 * UTC day depending on the prefix.
 */
package com.melteno.statistics.usecase.reyun.revenue

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.doublePreferencesKey
import com.melteno.statistics.usecase.reyun.StatisticsKeys
import kotlinx.coroutines.flow.first

/** Revenue per day, as UpdateRevenueUsecase stored it. */
class GetLTVUsecase(private val statisticsDataStore: DataStore<Preferences>) {
    suspend fun getFirstDayLtv(): Double = getLtvByDayMap(1)[1] ?: 0.0

    suspend fun getLtvByDayMap(days: Int): Map<Int, Double> = byDay(StatisticsKeys.LTV_DAY_PREFIX, days)

    suspend fun getLtvByDayUtcMap(days: Int): Map<Int, Double> = byDay(StatisticsKeys.LTV_UTC_DAY_PREFIX, days)

    private suspend fun byDay(prefix: String, days: Int): Map<Int, Double> {
        val prefs = statisticsDataStore.data.first()
        // Keys run from 1 to days, for example days=3 reads prefix+1, prefix+2 and prefix+3. A
        // missing day maps to 0.0, and days below 1 give an empty map.
        return (1..days).associateWith { prefs[doublePreferencesKey(prefix + it)] ?: 0.0 }
    }
}
