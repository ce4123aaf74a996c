/*
 * Decodes the top-revenue JSON with Gson on every store emission, falling back to a default
 * TopRevenue when the key is absent.
 */
package com.melteno.statistics.usecase.reyun.revenue

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import com.google.gson.Gson
import com.melteno.common.model.toprevenue.TopRevenue
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** The stored top-revenue thresholds (JSON under "top_revenue"); empty while none is stored. */
class GetTopRevenueUsecase(private val statisticsDataStore: DataStore<Preferences>) {
    /**
     * Writes to unrelated keys also re-run the decode, because this flow is not passed through
     * distinctUntilChanged.
     */
    operator fun invoke(): Flow<TopRevenue> = statisticsDataStore.data.map { prefs ->
        prefs[stringPreferencesKey("top_revenue")]?.let { Gson().fromJson(it, TopRevenue::class.java) } ?: TopRevenue()
    }
}
