/*
 * Names the preference keys of the game and ad counters and adds three DataStore helpers. intFlow
 * reads a counter as a deduplicated flow, setInt overwrites one, and addInt increments one or more
 * in a single edit. Both writers block the calling thread until the edit returns.
 */
package com.melteno.statistics.usecase.reyun

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking

/**
 * Keys of the counters kept in the statistics and ad-statistics stores.
 */
internal object StatisticsKeys {
    val LTV = doublePreferencesKey("ltv")
    val APP_OPEN_COUNT = intPreferencesKey("app_open_count")
    val PLAYER_LEVEL = intPreferencesKey("player_level")
    val VICTORY_COUNT = intPreferencesKey("victory_count")
    /**
     * Per-event counters are stored as extra_event_<name>, so any key with this prefix is read
     * back as an event count.
     */
    const val EXTRA_EVENT_PREFIX = "extra_event_"
    /**
     * Daily revenue keys are this prefix plus a day number counting from 1, for example ltv_day_3.
     * The UTC prefix below uses the UTC natural day instead.
     */
    const val LTV_DAY_PREFIX = "ltv_day_"
    const val LTV_UTC_DAY_PREFIX = "ltv_utc_day_"

    val AD_COUNT_NO_BANNER = intPreferencesKey("ad_count_no_banner")
    val AD_CLICKS_NO_BANNER = intPreferencesKey("ad_clicks_no_banner")
    val REWARD_AD_COUNT = intPreferencesKey("reward_ad_count")
    val ADVANCED_AD_COUNT = intPreferencesKey("advanced_interstitial_rewarded_ad_count")
    val ANY_INTERSTITIAL_AD_COUNT = intPreferencesKey("any_interstitial_ad_count")
    val MIXED_INTERSTITIAL_AD_COUNT = intPreferencesKey("mixed_interstitial_ad_count")
    val INTERMEDIATE_AD_COUNT = intPreferencesKey("intermediate_interstitial_rewarded_ad_count")
}

/**
 * A missing key reads as 0.
 */
internal fun DataStore<Preferences>.intFlow(key: Preferences.Key<Int>): Flow<Int> =
    data.map { it[key] ?: 0 }.distinctUntilChanged()

internal fun DataStore<Preferences>.setInt(key: Preferences.Key<Int>, value: Int) {
    runBlocking { edit { it[key] = value } }
}

internal fun DataStore<Preferences>.addInt(vararg keys: Preferences.Key<Int>) {
    // All keys change in one transaction, and a missing key starts at 0. So addInt(A, B) on an
    // empty store leaves A=1 and B=1, while passing the same key twice adds 2 to it.
    runBlocking { edit { prefs -> keys.forEach { prefs[it] = (prefs[it] ?: 0) + 1 } } }
}
