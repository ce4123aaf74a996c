/*
 * Binds one preferences DataStore to the "statistics_preferences" qualifier as a Koin singleton,
 * made once on first lookup from the app context and "IODispatcher".
 */
package com.melteno.statistics.di

import com.melteno.common.model.event.ExceptionHandlerRegistry
import com.melteno.common.model.factory.DataStoreFactory
import org.koin.android.ext.koin.androidContext
import org.koin.core.qualifier.named
import org.koin.dsl.module

internal val statisticsDataStore = module {
    // The primary and fallback stores share this qualifier, so callers cannot tell which file
    // backs the instance they receive.
    single(named("statistics_preferences")) {
        try {
            DataStoreFactory.create(
                androidContext(),
                get(named("IODispatcher")),
                "statistics_preferences.preferences_pb"
            )
        }catch (e:Exception){
            // Report the failure and fall back to a separate store file
            ExceptionHandlerRegistry.handleError(e)
            DataStoreFactory.create(
                androidContext(),
                get(named("IODispatcher")),
                "test_statistics_preferences.preferences_pb"
            )
        }
    }
}
