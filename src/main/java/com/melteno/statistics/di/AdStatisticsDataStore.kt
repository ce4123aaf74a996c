/*
 * Registers a Koin module holding one shared preferences DataStore under the
 * "ad_statistics_preferences" qualifier, built from the app context and the dispatcher bound as
 * "IODispatcher"; Koin builds it once, on first lookup.
 */
package com.melteno.statistics.di

import com.melteno.common.model.event.ExceptionHandlerRegistry
import com.melteno.common.model.factory.DataStoreFactory
import org.koin.android.ext.koin.androidContext
import org.koin.core.qualifier.named
import org.koin.dsl.module

internal val adStatisticsDataStore = module {
    single (named("ad_statistics_preferences")){
        try {
            DataStoreFactory.create(
                androidContext(),
                get(named("IODispatcher")),
                "ad_statistics_preferences.preferences_pb"
            )
        }catch (e:Exception){
            // Report the failure and fall back to a separate store file
            ExceptionHandlerRegistry.handleError(e)
            // If this second creation also throws, nothing catches it and resolving the qualifier
            // fails.
            DataStoreFactory.create(
                androidContext(),
                get(named("IODispatcher")),
                "test_ad_statistics_preferences.preferences_pb"
            )
        }
    }
}
