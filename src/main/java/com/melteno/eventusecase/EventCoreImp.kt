/*
 * Serves event configuration by handing each EventCore call to a use case that Koin resolves
 * lazily on first use. Looking up matched events suspends, while looking up repeat events is
 * synchronous. A failed save is sent to ExceptionHandlerRegistry, and reading the stored config
 * blocks the calling thread.
 */
package com.melteno.eventusecase

import com.melteno.common.model.event.EventConfig
import com.melteno.common.model.event.EventConfigItem
import com.melteno.common.model.event.ExceptionHandlerRegistry
import com.melteno.common.model.statistics.StatisticsData
import com.melteno.eventusecase.di.EventCoreKoinComponent
import com.melteno.eventusecase.usecase.GetEventConfigUsecase
import com.melteno.eventusecase.usecase.GetMatchedEventUsecase
import com.melteno.eventusecase.usecase.GetRepeatEventUsecase
import com.melteno.eventusecase.usecase.SaveEventConfigUsecase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.koin.core.component.inject

class EventCoreImp : EventCoreKoinComponent(), EventCore {

    private val getEventConfigUsecase: GetEventConfigUsecase by inject()
    private val getMatchedEventUsecase: GetMatchedEventUsecase by inject()
    private val getRepeatEventUsecase: GetRepeatEventUsecase by inject()
    private val saveEventConfigUsecase: SaveEventConfigUsecase by inject()
    private val coroutineScope: CoroutineScope by inject()

    override suspend fun getEventList(statisticsData: StatisticsData?): Result<List<EventConfigItem>> =
        getMatchedEventUsecase(statisticsData)

    /**
     * Errors from the save use case go to ExceptionHandlerRegistry instead of the caller, so a
     * failed save still returns normally.
     */
    override fun saveEventConfig(eventConfig: EventConfig) {
        try {
            saveEventConfigUsecase(eventConfig)
        } catch (ex: Exception) {
            ExceptionHandlerRegistry.handleError(ex)
        }
    }

    /**
     * Blocks the calling thread until the config flow emits its first value; a null value becomes
     * an empty EventConfig, so this method never returns null.
     */
    override fun getEventConfig(): EventConfig = runBlocking {
        getEventConfigUsecase().first() ?: EventConfig(mutableListOf())
    }

    override fun getRepeatEventList(statisticsData: StatisticsData): Result<List<EventConfigItem>> =
        getRepeatEventUsecase(statisticsData)

}
