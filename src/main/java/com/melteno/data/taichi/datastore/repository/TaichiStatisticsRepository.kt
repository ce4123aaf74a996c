/*
 * Broadcasts play minutes to collectors through a shared flow with no replay and room for 64
 * buffered values.
 */
package com.melteno.data.taichi.datastore.repository

import kotlinx.coroutines.flow.MutableSharedFlow

/** Minutes of play, as they are reported. */
class TaichiStatisticsRepository {
    private val timeUpdated = MutableSharedFlow<Int>(extraBufferCapacity = 64)

    fun getTimeUpdated(): MutableSharedFlow<Int> = timeUpdated

    suspend fun updateTime(minutes: Int) = timeUpdated.emit(minutes)
}
