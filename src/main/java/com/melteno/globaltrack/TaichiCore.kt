/*
 * Contract for the GlobalTrack core. Revenue and minute updates go through shared flows that
 * callers collect. It also reads and saves the event list and turns a first-launch time into a day
 * window.
 */
package com.melteno.globaltrack

import com.melteno.data.taichi.datastore.model.TaichiEventItem
import com.melteno.data.taichi.datastore.model.TaichiEventList
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

interface TaichiCore {
    fun updateRevenue(revenue: Double)
    fun getRevenueUpdated(): MutableSharedFlow<Double>
    fun getTimeUpdated(): MutableSharedFlow<Int>
    fun updateTime(minutes: Int)
    fun getUpdatedTaichiEventList(): Flow<TaichiEventList>
    fun getTaichiEventList(): Flow<TaichiEventList>
    fun saveTaichiEventList(taichiEventList: TaichiEventList)
    fun saveTaichiEventItem(taichiEventItem: TaichiEventItem)
    fun getTimeWindow(firstLaunchTime: Long): Int
}
