/*
 * Finds the repeatable event items whose next report is now due, raises their sent counts, and
 * saves all counts. Stored repeat counts take priority over each item's own sentCount, and any
 * exception becomes a failed Result.
 */
package com.melteno.eventusecase.usecase

import com.melteno.common.model.event.EventConfigItem
import com.melteno.common.model.event.RepeatEventConfig
import com.melteno.common.model.statistics.StatisticsData
import com.melteno.data.event.EventRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/**
 * Items reported before and allowed again (repeat > 1): the n-th report needs n times the
 * counters; the sent counts are kept as RepeatEventConfig.
 */
class GetRepeatEventUsecase(private val eventRepository: EventRepository) {
    operator fun invoke(statisticsData: StatisticsData): Result<List<EventConfigItem>> = runCatching {
        // runBlocking blocks the caller until the first config arrives; a null config gives an
        // empty list.
        val items = runBlocking { eventRepository.getEventConfig().first() }?.eventConfigItemList.orEmpty()
        val sent = eventRepository.getRepeatEventConfig().associate { it.event to it.sentCount }.toMutableMap()
        val repeated = items.filter { it.repeat > 1 && it.sentCount > 0 }.mapNotNull { item ->
            val count = sent[item.event] ?: item.sentCount
            // Example: with repeat 3 and a stored count of 1, the item is checked for its 2nd
            // report and, if met, is returned with sentCount 2. At count 3 it is skipped.
            if (count < item.repeat && item.isMetBy(statisticsData, count + 1)) {
                sent[item.event] = count + 1
                item.copy(sentCount = count + 1)
            } else null
        }
        // The saved list also holds the unchanged counts of events not reported this run.
        if (repeated.isNotEmpty()) {
            eventRepository.saveRepeatEventConfig(sent.map { (event, count) -> RepeatEventConfig(event, count) })
        }
        repeated
    }
}
