package com.melteno.statistics.di

import android.app.Application
import org.koin.android.ext.koin.androidContext
import org.koin.core.Koin
import org.koin.core.KoinApplication
import org.koin.dsl.koinApplication

/**
 * ToolKit's Koin context, kept apart from the app's and GlobalTrack's; started once by ToolKit.init.
 */
object ToolKitKoinContext {
    private var koinApplication: KoinApplication? = null

    val koin: Koin
        get() = checkNotNull(koinApplication) { "ToolKit is not initialised" }.koin

    @Synchronized
    fun start(application: Application, eventConfigUrl: String) {
        if (koinApplication != null) return
        koinApplication = koinApplication {
            androidContext(application)
            modules(
                toolKitModule(eventConfigUrl),
                adStatisticsDataStore, eventsDataStore, statisticsDataStore, timeDataStore
            )
        }
    }
}
