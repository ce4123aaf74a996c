/*
 * Supplies a singleton "time_preferences" DataStore to Koin, created on first lookup from the app
 * context and the dispatcher qualified "IODispatcher".
 */
package com.melteno.statistics.di

import com.melteno.common.model.event.ExceptionHandlerRegistry
import com.melteno.common.model.factory.DataStoreFactory
import org.koin.android.ext.koin.androidContext
import org.koin.core.qualifier.named
import org.koin.dsl.module

internal val timeDataStore = module {
    single(named("time_preferences")) {
        try {
            DataStoreFactory.create(
                androidContext(),
                get(named("IODispatcher")),
                "time_preferences.preferences_pb"
            )
        }catch (e:Exception){
            // Report the failure and fall back to a separate store file
            ExceptionHandlerRegistry.handleError(e)
            // The fallback reuses the same context and dispatcher; if it throws too, the failure
            // goes to whoever resolves "time_preferences".
            DataStoreFactory.create(
                androidContext(),
                get(named("IODispatcher")),
                "test_time_preferences.preferences_pb"
            )
        }

    }
}
