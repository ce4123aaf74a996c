package com.melteno.statistics.usecase.reyun.game

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.intPreferencesKey
import com.melteno.statistics.usecase.reyun.StatisticsKeys
import com.melteno.statistics.usecase.reyun.addInt

/** Counts one occurrence of a game event (or of a matched extra-event rule id). */
class SetEventsUseCase(private val statisticsDataStore: DataStore<Preferences>) {
    operator fun invoke(eventName: String) =
        statisticsDataStore.addInt(intPreferencesKey(StatisticsKeys.EXTRA_EVENT_PREFIX + eventName))
}
