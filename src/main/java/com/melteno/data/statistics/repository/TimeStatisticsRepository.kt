/*
 * Keeps launch times, a login-day count and accumulated game seconds as typed keys in one
 * Preferences DataStore. Each getter takes a single snapshot with first(). Game time is instead a
 * Flow in whole minutes.
 */
package com.melteno.data.statistics.repository

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Launch times, login days and foreground seconds, kept in the time store.
 */
class TimeStatisticsRepository(private val dataStore: DataStore<Preferences>) {
    private val firstLaunchTime = longPreferencesKey("first_launch_time")
    private val lastLaunchTime = longPreferencesKey("last_launch_time")
    private val loginDays = intPreferencesKey("login_days")
    private val gameSeconds = longPreferencesKey("game_duration_seconds")

    /**
     * Zero means no first launch has been saved.
     */
    suspend fun getFirstLaunchTime(): Long = dataStore.data.first()[firstLaunchTime] ?: 0L

    suspend fun saveFirstLaunchTime(time: Long) {
        dataStore.edit { it[firstLaunchTime] = time }
    }

    // Until a launch is saved, the first launch counts as the last one.
    suspend fun getLastLaunchTime(): Long =
        dataStore.data.first().let { it[lastLaunchTime] ?: it[firstLaunchTime] ?: 0L }

    suspend fun saveLastLaunchTime(time: Long) {
        dataStore.edit { it[lastLaunchTime] = time }
    }

    /**
     * Starts at 1 so the first day counts before any increment; the first increment then stores 2.
     */
    suspend fun getLoginDays(): Int = dataStore.data.first()[loginDays] ?: 1

    suspend fun incrementLoginDays() {
        dataStore.edit { it[loginDays] = (it[loginDays] ?: 1) + 1 }
    }

    /** Whole minutes of game time. */
    fun getGameDuration(): Flow<Int> =
        dataStore.data.map { ((it[gameSeconds] ?: 0L) / 60).toInt() }.distinctUntilChanged()

    suspend fun saveGameSeconds(seconds: Long, add: Boolean) {
        // With add, seconds go onto the stored total, so 30 added to 100 gives 130; without add,
        // seconds replaces the total.
        dataStore.edit { it[gameSeconds] = seconds + if (add) it[gameSeconds] ?: 0L else 0L }
    }
}
