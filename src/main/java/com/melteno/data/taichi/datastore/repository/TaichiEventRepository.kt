package com.melteno.data.taichi.datastore.repository

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.google.gson.Gson
import com.melteno.data.taichi.datastore.model.TaichiEventList
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.mapNotNull

/**
 * The GlobalTrack config with its state, as JSON in the taichi store.
 */
class TaichiEventRepository(private val dataStore: DataStore<Preferences>) {
    private val gson = Gson()
    private val eventListKey = stringPreferencesKey("taichi_event_list")
    private val updatedKey = booleanPreferencesKey("taichi_data_updated")

    private fun Preferences.eventList() = this[eventListKey]?.let { gson.fromJson(it, TaichiEventList::class.java) }

    /** The stored list once, or nothing when none is stored. */
    fun getTaichiEventList(): Flow<TaichiEventList> = flow { dataStore.data.first().eventList()?.let { emit(it) } }

    /** The stored list each time it is saved as updated. */
    fun getUpdatedTaichiEventList(): Flow<TaichiEventList> =
        dataStore.data.filter { it[updatedKey] == true }.mapNotNull { it.eventList() }

    suspend fun saveTaichiEventList(taichiEventList: TaichiEventList) {
        dataStore.edit { it[eventListKey] = gson.toJson(taichiEventList) }
    }

    suspend fun setDataUpdated(updated: Boolean) {
        dataStore.edit { it[updatedKey] = updated }
    }
}
