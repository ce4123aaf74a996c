package com.melteno.statistics.di

import android.app.Application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import org.koin.android.ext.koin.androidContext
import org.koin.core.Koin
import org.koin.core.KoinApplication
import org.koin.dsl.koinApplication

/**
 * ToolKit's Koin context, kept apart from the app's and GlobalTrack's; started once by ToolKit.init.
 */
object ToolKitKoinContext {
    private var koinApplication: KoinApplication? = null
    private var application: Application? = null

    val koin: Koin
        get() = checkNotNull(koinApplication) { "ToolKit is not initialised" }.koin

    /** A new Application (a new start of the app) gets a new context; the old one's work stops. */
    @Synchronized
    fun start(application: Application, eventConfigUrl: String) {
        if (this.application === application) return
        koinApplication?.koin?.get<CoroutineScope>()?.cancel()
        koinApplication?.close()
        this.application = application
        koinApplication = koinApplication {
            androidContext(application)
            modules(
                toolKitModule(eventConfigUrl),
                adStatisticsDataStore, eventsDataStore, statisticsDataStore, timeDataStore
            )
        }
    }
}
