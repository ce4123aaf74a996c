/*
 * The statistics operations that ToolKit's Koin module binds to StatisticsCoreImp. They record
 * events, ad views and clicks, revenue, player level, victory count and app opens, track
 * foreground time and store launch times. Aggregated results are read as Flows, so callers collect
 * StatisticsData or foreground time instead of receiving a single value.
 */
package com.melteno.statistics

import android.app.Application
import com.melteno.common.model.statistics.AdLevel
import com.melteno.common.model.statistics.AdType
import com.melteno.common.model.statistics.StatisticsData
import com.melteno.common.model.toprevenue.TopRevenue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.Flow

interface StatisticsCore {
    fun onEvent(eventName: String)
    fun setGameTime(time: Int, unit: TimeUnit)
    fun startFrontGroundTimeTracking(application: Application)
    fun getFrontGroundTime(): Flow<Int>
    fun cancelFrontGroundTimeTracking()
    fun setVictoryCount(count: Int)
    fun recordAdViewed(adType: AdType, adLevel: AdLevel)
    fun updateRevenue(revenue: Double)
    fun getStatisticsData(): Flow<StatisticsData>
    fun recordAdClicked(adType: AdType, adLevel: AdLevel)
    fun setPlayerLevel(level: Int)
    fun increaseAppOpenCount()
    fun getTopRevenueConfig(): TopRevenue
    fun getFirstLaunchTime(): Long
    fun saveFirstLaunchTime(timestamp: Long)
    fun saveLastLaunchTime(time: Long)
}
