package com.melteno.domain.sdk.usecase

import com.melteno.common.model.event.EventListener
import com.melteno.common.model.statistics.StatisticsData
import com.melteno.eventusecase.EventCore
import com.melteno.googlead.common.utils.TKLog
import com.melteno.statistics.StatisticsCore
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class SetEventListenerUsecase(
    private val ioDispatcher: CoroutineDispatcher,
    private val statisticsCore: StatisticsCore,
    private val eventCore: EventCore,
    private val coroutineScope: CoroutineScope
) {
    private var collectorJob: Job? = null
    operator fun invoke(eventListener: EventListener) {
        try {
            // Each call replaces the previous collector in coroutineScope. collectLatest cancels an
            // unfinished onStatisticsData when a newer value arrives. It returns once the collector
            // has its first statistics: DataStore can drop, for a collection still taking its first
            // read, a write made meanwhile, so the counts set after start() would not be matched.
            val attached = CompletableDeferred<Unit>()
            collectorJob?.cancel()
            coroutineScope.launch {
                statisticsCore.getStatisticsData().onEach { attached.complete(Unit) }
                    .collectLatest { it.onStatisticsData(eventListener) }
            }.also { collectorJob = it }.invokeOnCompletion { attached.complete(Unit) }
            runBlocking { attached.await() }
        } catch (e: Exception) {
            TKLog.e("SetEventListenerUsecase", "invoke: $e")
        }
    }

    // Matches the statistics against the config (first reports, then repeats) and tells the
    // listener about the events they meet; nothing is said when none is met.
    private suspend fun StatisticsData.onStatisticsData(eventListener: EventListener) {
        val items = eventCore.getEventList(this).mapCatching { it + eventCore.getRepeatEventList(this).getOrThrow() }
        items.onSuccess { list ->
            if (list.isNotEmpty()) eventListener.onSuccess(list.map { it.toEvent(timeWindow) }, this)
        }.onFailure { eventListener.onError(it) }
    }
}
