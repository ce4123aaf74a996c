/*
 * Overwrites the stored victory count with the caller's total rather than incrementing it,
 * blocking until the edit completes.
 */
package com.melteno.statistics.usecase.reyun.game

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import com.melteno.statistics.usecase.reyun.StatisticsKeys
import com.melteno.statistics.usecase.reyun.setInt

class SetVictoryCountUsecase(private val statisticsDataStore: DataStore<Preferences>) {
    operator fun invoke(count: Int) = statisticsDataStore.setInt(StatisticsKeys.VICTORY_COUNT, count)
}
