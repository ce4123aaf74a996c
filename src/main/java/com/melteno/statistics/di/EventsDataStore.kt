/*
 * Provides the "events_preferences" DataStore as a Koin singleton, created once on first lookup
 * with the app context and the "IODispatcher" dispatcher.
 */
package com.melteno.statistics.di

import com.melteno.common.model.event.ExceptionHandlerRegistry
import com.melteno.common.model.factory.DataStoreFactory
import org.koin.android.ext.koin.androidContext
import org.koin.core.qualifier.named
import org.koin.dsl.module

internal val eventsDataStore = module {
    single (named("events_preferences")){
        try {
            // Only Exception subclasses reach the catch below; an Error thrown here propagates
            // unchanged.
            DataStoreFactory.create(
                androidContext(),
                get(named("IODispatcher")),
                "events_preferences.preferences_pb"
            )
        }catch (e:Exception){
            // Report the failure and fall back to a separate store file
            ExceptionHandlerRegistry.handleError(e)
            // A throw from this fallback is not caught, so resolving "events_preferences" fails.
            DataStoreFactory.create(
                androidContext(),
                get(named("IODispatcher")),
                "test_events_preferences.preferences_pb"
            )
        }

    }
}
