/*
 * Stores the event config and the repeat-event list as Gson JSON strings under two keys of a
 * Preferences DataStore. Saves are suspending edits. Reads are Flows that decode again on every
 * DataStore emission.
 */
package com.melteno.data.event.datastore

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.melteno.common.model.event.EventConfig
import com.melteno.common.model.event.RepeatEventConfig
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The event config and the repeat-event sent counts, as JSON in the events store.
 */
class EventDataSource(private val dataStore: DataStore<Preferences>) {
    private val gson = Gson()
    private val eventConfigKey = stringPreferencesKey("event_config")
    private val repeatEventConfigKey = stringPreferencesKey("repeat_event_config")

    suspend fun saveEventConfig(eventConfig: EventConfig) {
        dataStore.edit { it[eventConfigKey] = gson.toJson(eventConfig) }
    }

    fun getEventConfig(): Flow<EventConfig?> =
        dataStore.data.map { prefs -> prefs[eventConfigKey]?.let { gson.fromJson(it, EventConfig::class.java) } }

    fun getRepeatEventConfigList(): Flow<List<RepeatEventConfig>> = dataStore.data.map { prefs ->
        prefs[repeatEventConfigKey]?.let {
            // The TypeToken keeps the element type, so Gson builds RepeatEventConfig objects
            // rather than generic maps.
            gson.fromJson<List<RepeatEventConfig>>(it, object : TypeToken<List<RepeatEventConfig>>() {}.type)
        } ?: emptyList()
    }

    suspend fun saveRepeatEventConfigList(repeatEventConfigList: List<RepeatEventConfig>) {
        dataStore.edit { it[repeatEventConfigKey] = gson.toJson(repeatEventConfigList) }
    }
}
