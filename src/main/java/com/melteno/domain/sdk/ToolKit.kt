package com.melteno.domain.sdk

import android.app.Application
import com.melteno.common.model.config.Setting
import com.melteno.common.model.config.ToolKitConfig
import com.melteno.common.model.event.EventListener
import com.melteno.data.event.EventRepository
import com.melteno.domain.sdk.usecase.SetEventListenerUsecase
import com.melteno.eventusecase.ExtraEventRuleResolver
import com.melteno.statistics.StatisticsCore
import com.melteno.statistics.di.ToolKitKoinContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The statistics SDK: counts the player's statistics and reports the configured events they meet.
 */
object ToolKit {
    /** Base URL of the event config (fetched as <url><packageName>.v3.json); blank uses the shipped asset. */
    @JvmStatic
    var eventConfigUrl: String = ""

    val statisticsCore: StatisticsCore
        get() = ToolKitKoinContext.koin.get()

    /**
     * Starts the Koin context, keeps the first launch time, counts this launch, tracks foreground
     * time and loads the event config.
     */
    fun init(application: Application, config: ToolKitConfig) {
        Setting.config = config
        ToolKitKoinContext.start(application, eventConfigUrl)
        val core = statisticsCore
        if (core.getFirstLaunchTime() == 0L) {
            core.saveFirstLaunchTime(config.firstLaunchTime)
            core.saveLastLaunchTime(config.firstLaunchTime)
        }
        core.increaseAppOpenCount()
        core.startFrontGroundTimeTracking(application)
        ToolKitKoinContext.koin.get<EventRepository>().loadEventConfig(application)
    }

    fun start(listener: EventListener) {
        ToolKitKoinContext.koin.get<SetEventListenerUsecase>()(listener)
    }

    /**
     * Counts the game event, and each parameterised extra-event rule its params meet.
     */
    fun onEvent(eventName: String, params: Map<String, Any>) {
        statisticsCore.onEvent(eventName)
        val koin = ToolKitKoinContext.koin
        koin.get<CoroutineScope>().launch {
            koin.get<ExtraEventRuleResolver>().resolve(eventName, params).forEach { statisticsCore.onEvent(it) }
        }
    }
}
