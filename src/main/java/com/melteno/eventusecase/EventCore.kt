/*
 * A contract for getting the event items matched by the statistics, once-only or repeated, and for
 * saving and loading the event config.
 */
package com.melteno.eventusecase

import com.melteno.common.model.event.EventConfig
import com.melteno.common.model.event.EventConfigItem
import com.melteno.common.model.statistics.StatisticsData

interface EventCore {
    suspend fun getEventList(statisticsData: StatisticsData?): Result<List<EventConfigItem>>
    fun saveEventConfig(eventConfig: EventConfig)
    fun getEventConfig(): EventConfig
    /**
     * Unlike getEventList, this is not suspend and needs non-null statistics.
     */
    fun getRepeatEventList(statisticsData: StatisticsData): Result<List<EventConfigItem>>
}
