package com.melteno.domain.sdk.usecase

import com.melteno.common.model.event.EventListener
import com.melteno.eventusecase.EventCore
import com.melteno.googlead.common.utils.TKLog
import com.melteno.statistics.StatisticsCore
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class SetEventListenerUsecase(
    private val ioDispatcher: CoroutineDispatcher,
    private val statisticsCore: StatisticsCore,
    private val eventCore: EventCore,
    private val coroutineScope: CoroutineScope
) {
    operator fun invoke(eventListener: EventListener) {
        try {
            // Each call launches another collector in coroutineScope. collectLatest cancels an
            // unfinished onStatisticsData when a newer value arrives.
            coroutineScope.launch {
                statisticsCore.statisticsData.collectLatest { it.onStatisticsData(eventListener) }
            }
        } catch (e: Exception) {
            TKLog.e("SetEventListenerUsecase", "invoke: $e")
        }
    }
}
