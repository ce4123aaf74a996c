/*
 * Exposes the TaichiCore API as a thin facade over Koin-injected use cases and repositories,
 * passing revenue, time, event-list and time-window calls straight through. Each method wraps its
 * delegate in a try/catch that prints the stack trace and returns a fallback: a new empty
 * MutableSharedFlow for flow getters, or 1 for the time window. Time and event-list writes launch
 * on the injected CoroutineScope and return at once. Saving a single event item instead blocks the
 * caller until it is done.
 */
package com.melteno.globaltrack

import com.melteno.common.global.model.statistics.Country
import com.melteno.data.taichi.datastore.model.TaichiEventItem
import com.melteno.data.taichi.datastore.model.TaichiEventList
import com.melteno.data.taichi.datastore.repository.TaichiEventRepository
import com.melteno.data.taichi.datastore.repository.TaichiStatisticsRepository
import com.melteno.globaltrack.di.TaichiKoinComponent
import com.melteno.globaltrack.usecase.common.GetTimeWindowUsecase
import com.melteno.globaltrack.usecase.taichi.GetTaichiRevenueUpdatedUsecase
import com.melteno.globaltrack.usecase.taichi.UpdateTaichiRevenueUsecase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import org.koin.core.component.inject

class TaichiCoreImp : TaichiKoinComponent(), TaichiCore {
    private val updateTaichiRevenueUsecase: UpdateTaichiRevenueUsecase by inject()
    private val getTaichiRevenueUpdatedUsecase: GetTaichiRevenueUpdatedUsecase by inject()
    private val taichiEventRepository: TaichiEventRepository by inject()
    private val taichiStatisticsRepository: TaichiStatisticsRepository by inject()
    private val timeWindowUsecase: GetTimeWindowUsecase by inject()
    private val coroutineScope: CoroutineScope by inject()
    private val country: Country by lazy { countryInitializer() }
    /**
     * Built on the first save and reused afterwards, so both save methods share one saver instance
     * labelled with TAG.
     */
    private val rawTaichiEventStateSaver by lazy { RawTaichiEventStateSaver(taichiEventRepository, TAG) }


    /**
     * 更新收入
     */
    override fun updateRevenue(revenue: Double) {
        try {
            // Any exception thrown synchronously by the use case is printed and swallowed, so
            // callers never see a failure here.
            updateTaichiRevenueUsecase(revenue)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 收入变化事件流
     */
    override fun getRevenueUpdated(): MutableSharedFlow<Double> = try {
        getTaichiRevenueUpdatedUsecase()
    } catch (e: Exception) {
        e.printStackTrace()
        // The fallback flow has no replay and no other holder, so a collector receives nothing
        // unless the caller emits into it.
        MutableSharedFlow()
    }

    override fun getTimeUpdated(): MutableSharedFlow<Int> = try {
        taichiStatisticsRepository.getTimeUpdated()
    } catch (e: Exception) {
        e.printStackTrace()
        MutableSharedFlow()
    }

    override fun updateTime(minutes: Int) {
        try {
            // The try only covers starting the coroutine; an exception thrown inside it goes to
            // the scope's handler, not to this catch.
            this.coroutineScope.launch {
                taichiStatisticsRepository.updateTime(minutes)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun getUpdatedTaichiEventList(): Flow<TaichiEventList> = try {
        // The catch operator prints an upstream error and then completes the flow, so collectors
        // see a normal end instead of an exception. The map passes each list through unchanged.
        taichiEventRepository.getUpdatedTaichiEventList()
            .catch { e -> e.printStackTrace() }
            .map { eventList -> eventList }
    } catch (e: Exception) {
        e.printStackTrace()
        MutableSharedFlow()
    }

    override fun getTaichiEventList(): Flow<TaichiEventList> = try {
        // Same error handling as the updated-list flow, applied to the full stored list.
        taichiEventRepository.getTaichiEventList()
            .catch { e -> e.printStackTrace() }
            .map { eventList -> eventList }
    } catch (e: Exception) {
        e.printStackTrace()
        MutableSharedFlow()
    }

    override fun saveTaichiEventList(taichiEventList: TaichiEventList) {
        try {
            this.coroutineScope.launch {
                rawTaichiEventStateSaver.saveMergedEventList(taichiEventList)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun saveTaichiEventItem(taichiEventItem: TaichiEventItem) {
        try {
            // runBlocking makes the caller wait until the merge finishes, unlike
            // saveTaichiEventList, which launches and returns.
            runBlocking {
                rawTaichiEventStateSaver.saveMergedEventItem(taichiEventItem)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 用户首次打开至今的分组标识
     */
    override fun getTimeWindow(firstLaunchTime: Long): Int = try {
        timeWindowUsecase(firstLaunchTime)
    } catch (e: Exception) {
        e.printStackTrace()
        // 1 is the group returned whenever the use case throws.
        1
    }

    companion object {
        private const val TAG = "GlobalTrack"
    }
}
