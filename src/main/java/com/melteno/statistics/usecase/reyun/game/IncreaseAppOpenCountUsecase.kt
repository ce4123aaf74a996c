/*
 * Adds one to the app-open counter on each call, starting from 0 when absent, and blocks until the
 * write completes.
 */
package com.melteno.statistics.usecase.reyun.game

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import com.melteno.statistics.usecase.reyun.StatisticsKeys
import com.melteno.statistics.usecase.reyun.addInt

class IncreaseAppOpenCountUsecase(private val statisticsDataStore: DataStore<Preferences>) {
    operator fun invoke() = statisticsDataStore.addInt(StatisticsKeys.APP_OPEN_COUNT)
}
