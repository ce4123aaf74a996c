/*
 * Serves the statistics API by forwarding each call to one Koin-injected use case, and passes the
 * lazily looked-up country to the revenue and statistics-data use cases. Most write calls send any
 * Exception to ExceptionHandlerRegistry and return normally, and onEvent also catches Errors.
 * getStatisticsData, getTopRevenueConfig, getFirstLaunchTime and increaseAppOpenCount have no such
 * wrapper, so their failures reach the caller. Tracking start and cancel act on the same injected
 * use case held by this instance.
 */
package com.melteno.statistics

import android.app.Application

import com.melteno.common.model.event.ExceptionHandlerRegistry
import com.melteno.common.model.statistics.AdLevel
import com.melteno.common.model.statistics.AdType
import com.melteno.common.model.statistics.Country
import com.melteno.common.model.statistics.StatisticsData
import com.melteno.common.model.toprevenue.TopRevenue
import com.melteno.statistics.di.StatisticsCoreKoinComponent
import com.melteno.statistics.usecase.reyun.GetStatisticsDataUsecase
import com.melteno.statistics.usecase.reyun.ad.RecordAdClickedUseCase
import com.melteno.statistics.usecase.reyun.ad.RecordAdViewedUseCase
import com.melteno.statistics.usecase.reyun.game.GameForegroundTimeTrackingUseCase
import com.melteno.statistics.usecase.reyun.game.GetFirstLaunchTimeUsecase
import com.melteno.statistics.usecase.reyun.game.GetGameDurationUsecase
import com.melteno.statistics.usecase.reyun.game.IncreaseAppOpenCountUsecase
import com.melteno.statistics.usecase.reyun.game.SaveAppFrontGroundTimeUsecase
import com.melteno.statistics.usecase.reyun.game.SaveFirstLaunchTimeUsecase
import com.melteno.statistics.usecase.reyun.game.SaveLastLaunchTimeUsecase
import com.melteno.statistics.usecase.reyun.game.SetEventsUseCase
import com.melteno.statistics.usecase.reyun.game.SetPlayerLevelUsecase
import com.melteno.statistics.usecase.reyun.game.SetVictoryCountUsecase
import com.melteno.statistics.usecase.reyun.revenue.GetTopRevenueUsecase
import com.melteno.statistics.usecase.reyun.revenue.UpdateRevenueUsecase

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.first

import org.koin.core.component.inject

class StatisticsCoreImp : StatisticsCoreKoinComponent(), StatisticsCore {
    companion object {
        private const val TAG = "[Sta]StatisticsCore"
    }

    /**
     * Each inject() delegate resolves its use case from Koin on first access, not at construction,
     * so a missing binding fails inside the first method that uses it.
     */
    private val saveAppFrontGroundTimeUsecase: SaveAppFrontGroundTimeUsecase by inject()
    private val gameForegroundTimeTrackingUseCase: GameForegroundTimeTrackingUseCase by inject()

    private val setVictoryCountUsecase: SetVictoryCountUsecase by inject()
    private val recordAdViewedUseCase: RecordAdViewedUseCase by inject()
    private val updateRevenueUsecase: UpdateRevenueUsecase by inject()
    private val getStatisticsDataUsecase: GetStatisticsDataUsecase by inject()
    private val recordAdClickedUseCase: RecordAdClickedUseCase by inject()
    private val setPlayerLevelUsecase: SetPlayerLevelUsecase by inject()
    private val increaseAppOpenCountUsecase: IncreaseAppOpenCountUsecase by inject()
    private val getTopRevenueUsecase: GetTopRevenueUsecase by inject()
    private val getFirstLaunchTimeUsecase: GetFirstLaunchTimeUsecase by inject()
    private val saveFirstLaunchTimeUsecase: SaveFirstLaunchTimeUsecase by inject()
    private val saveLastLaunchTimeUsecase: SaveLastLaunchTimeUsecase by inject()
    private val getGameDurationUsecase: GetGameDurationUsecase by inject()
    private val setEventsUseCase: SetEventsUseCase by inject()

    /**
     * Looked up once, on first use by updateRevenue or getStatisticsData, then reused without
     * refresh; if countryLookup throws, the next access tries again.
     */
    private val country: Country by lazy {
        countryLookup()
    }

    override fun onEvent(eventName: String) {
        try {
            setEventsUseCase(eventName)
        } catch (e: Throwable) {
            ExceptionHandlerRegistry.handleError(e)
        }
    }

    override fun setGameTime(time: Int, unit: TimeUnit) {
        try {
            saveAppFrontGroundTimeUsecase(time, unit)
        } catch (e: Exception) {
            ExceptionHandlerRegistry.handleError(e)
        }
    }

    override fun startFrontGroundTimeTracking(application: Application) {
        try {
            gameForegroundTimeTrackingUseCase(application)
        } catch (e: Exception) {
            ExceptionHandlerRegistry.handleError(e)
        }
    }

    override fun getFrontGroundTime(): Flow<Int> {
        // A failure while building the flow is sent to the handler; callers just get a flow that
        // completes with no values. Errors raised during collection are not caught here.
        return try {
            getGameDurationUsecase()
        } catch (e: Exception) {
            ExceptionHandlerRegistry.handleError(e)
            emptyFlow()
        }
    }

    override fun cancelFrontGroundTimeTracking() {
        try {
            // Acts on the same use-case instance that startFrontGroundTimeTracking invoked, since
            // the property resolves only once.
            gameForegroundTimeTrackingUseCase.stopTrackingTime()
        } catch (e: Exception) {
            ExceptionHandlerRegistry.handleError(e)
        }
    }

    override fun setVictoryCount(count: Int) {
        try {
            setVictoryCountUsecase(count)
        } catch (e: Exception) {
            ExceptionHandlerRegistry.handleError(e)
        }
    }

    override fun recordAdViewed(adType: AdType, adLevel: AdLevel) {
        try {
            recordAdViewedUseCase(adType, adLevel)
        } catch (e: Exception) {
            ExceptionHandlerRegistry.handleError(e)
        }
    }

    override fun updateRevenue(revenue: Double) {
        try {
            // Reading country here may run its first lookup, and a failure there is caught along
            // with the use case's own.
            updateRevenueUsecase(revenue, country)
        } catch (e: Exception) {
            ExceptionHandlerRegistry.handleError(e)
        }
    }

    override fun getStatisticsData(): Flow<StatisticsData> {
        // A failure building the flow or looking up the country propagates, unlike
        // getFrontGroundTime, which falls back to an empty flow.
        return getStatisticsDataUsecase(country)
    }

    override fun recordAdClicked(adType: AdType, adLevel: AdLevel) {
        try {
            recordAdClickedUseCase(adType, adLevel)
        } catch (e: Exception) {
            ExceptionHandlerRegistry.handleError(e)
        }
    }

    override fun setPlayerLevel(level: Int) {
        try {
            setPlayerLevelUsecase(level)
        } catch (e: Exception) {
            ExceptionHandlerRegistry.handleError(e)
        }
    }

    override fun increaseAppOpenCount() {
        // No catch here, so an exception from the counter use case reaches the caller.
        increaseAppOpenCountUsecase()
    }

    @Throws(InterruptedException::class)
    override fun getTopRevenueConfig(): TopRevenue {
        // Blocks the calling thread until the flow emits its first value, then returns it and
        // stops collecting. An empty flow makes first() throw NoSuchElementException, and
        // interrupting the blocked thread surfaces as the declared InterruptedException.
        return runBlocking {
            getTopRevenueUsecase().first()
        }
    }

    override fun getFirstLaunchTime(): Long {
        // Returns the use case's value as is, with no fallback if it throws.
        return getFirstLaunchTimeUsecase()
    }

    override fun saveFirstLaunchTime(timestamp: Long) {
        try {
            saveFirstLaunchTimeUsecase(timestamp)
        } catch (e: Exception) {
            ExceptionHandlerRegistry.handleError(e)
        }
    }

    override fun saveLastLaunchTime(time: Long) {
        try {
            saveLastLaunchTimeUsecase(time)
        } catch (e: Exception) {
            ExceptionHandlerRegistry.handleError(e)
        }
    }
}
