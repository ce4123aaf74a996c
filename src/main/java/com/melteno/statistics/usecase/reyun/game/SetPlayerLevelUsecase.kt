/*
 * Overwrites the stored player level with the given value rather than adding to it, blocking until
 * the edit completes.
 */
package com.melteno.statistics.usecase.reyun.game

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import com.melteno.statistics.usecase.reyun.StatisticsKeys
import com.melteno.statistics.usecase.reyun.setInt

class SetPlayerLevelUsecase(private val statisticsDataStore: DataStore<Preferences>) {
    operator fun invoke(level: Int) = statisticsDataStore.setInt(StatisticsKeys.PLAYER_LEVEL, level)
}
