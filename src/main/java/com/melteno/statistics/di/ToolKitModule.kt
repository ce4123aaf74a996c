/*
 * Builds the Koin module that ToolKitKoinContext.start loads; the named preferences stores it
 * resolves come from the modules loaded beside it. Each binding is a single, so every use case,
 * repository and core is created once per Koin context and then shared. The one CoroutineScope
 * runs on the IO dispatcher under a SupervisorJob, so a failing child does not cancel the others,
 * and uncaught errors go to ExceptionHandlerRegistry. ToolKitKoinContext cancels this scope when
 * it replaces the context.
 */
package com.melteno.statistics.di

import com.melteno.common.model.json.JsonFetcher
import com.melteno.data.event.EventRepository
import com.melteno.data.event.EventRepositoryImp
import com.melteno.data.event.datastore.EventDataSource
import com.melteno.data.statistics.repository.TimeStatisticsRepository
import com.melteno.domain.sdk.usecase.SetEventListenerUsecase
import com.melteno.eventusecase.EventCore
import com.melteno.eventusecase.EventCoreImp
import com.melteno.eventusecase.ExtraEventRuleResolver
import com.melteno.eventusecase.ExtraEventRuleResolverImp
import com.melteno.eventusecase.usecase.GetEventConfigUsecase
import com.melteno.eventusecase.usecase.GetMatchedEventUsecase
import com.melteno.eventusecase.usecase.GetRepeatEventUsecase
import com.melteno.eventusecase.usecase.ResolveExtraEventRuleKeysUsecase
import com.melteno.eventusecase.usecase.SaveEventConfigUsecase
import com.melteno.statistics.StatisticsCore
import com.melteno.statistics.StatisticsCoreImp
import com.melteno.statistics.usecase.reyun.GetStatisticsDataUsecase
import com.melteno.statistics.usecase.reyun.ad.RecordAdClickedUseCase
import com.melteno.statistics.usecase.reyun.ad.RecordAdViewedUseCase
import com.melteno.statistics.usecase.reyun.game.*
import com.melteno.statistics.usecase.reyun.revenue.*
import com.melteno.common.model.event.ExceptionHandlerRegistry
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.koin.android.ext.koin.androidContext
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * Use cases, repositories and cores of ToolKit. With no [eventConfigUrl] the fetch answers an
 * empty body, so the shipped LocalConfigData.json asset is used.
 */
internal fun toolKitModule(eventConfigUrl: String) = module {
    // Named so that the repository and SetEventListenerUsecase can ask for the IO dispatcher by
    // its qualifier.
    single<CoroutineDispatcher>(named("IODispatcher")) { Dispatchers.IO }
    single {
        CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineExceptionHandler { _, e -> ExceptionHandlerRegistry.handleError(e) })
    }
    single { TimeStatisticsRepository(get(named("time_preferences"))) }
    single { EventDataSource(get(named("events_preferences"))) }
    single<JsonFetcher> {
        object : JsonFetcher() {
            /**
             * Uses isBlank rather than isEmpty, so a URL made only of spaces also counts as none
             * and no network fetch is made.
             */
            override fun fetchJsonFromUrl(url: String) = if (eventConfigUrl.isBlank()) "" else super.fetchJsonFromUrl(url)
        }
    }
    single<EventRepository> {
        // The arguments written as get() are resolved by type, so each needs one unqualified
        // binding of that type in this context.
        EventRepositoryImp(androidContext(), get(), get(named("IODispatcher")), get(), eventConfigUrl, get())
    }

    // Qualifiers for the two preferences stores that the game, revenue and ad use cases read and
    // write.
    val stats = named("statistics_preferences")
    val ads = named("ad_statistics_preferences")
    single { GetGameDurationUsecase(get()) }
    single { GameForegroundTimeTrackingUseCase(get()) }
    single { SaveAppFrontGroundTimeUsecase(get()) }
    single { GetFirstLaunchTimeUsecase(get()) }
    single { SaveFirstLaunchTimeUsecase(get()) }
    single { SaveLastLaunchTimeUsecase(get()) }
    single { GetTimeWindowUsecase(get()) }
    single { GetLoginDaysUsecase(get()) }
    single { IncreaseAppOpenCountUsecase(get(stats)) }
    single { SetPlayerLevelUsecase(get(stats)) }
    single { SetVictoryCountUsecase(get(stats)) }
    single { SetEventsUseCase(get(stats)) }
    single { RecordAdViewedUseCase(get(ads)) }
    single { RecordAdClickedUseCase(get(ads)) }
    single { UpdateRevenueUsecase(get(stats), get(), get(), get()) }
    single { GetLTVUsecase(get(stats)) }
    single { GetTopRevenueUsecase(get(stats)) }
    single { GetDayTopRevenueRankUsecase(get(), get()) }
    single { GetAbsoluteRevenueMultiplierUsecase(get(), get(stats)) }
    // Takes both stores plus eight other singles. Koin singles are built lazily on first request,
    // so the order of declarations in this module does not matter.
    single { GetStatisticsDataUsecase(get(stats), get(ads), get(), get(), get(), get(), get(), get(), get(), get()) }

    single { GetEventConfigUsecase(get()) }
    single { SaveEventConfigUsecase(get()) }
    single { GetMatchedEventUsecase(get()) }
    single { GetRepeatEventUsecase(get()) }
    single { ResolveExtraEventRuleKeysUsecase(get(), get()) }

    // Bound to their interfaces; the implementations receive no constructor arguments here.
    single<StatisticsCore> { StatisticsCoreImp() }
    single<EventCore> { EventCoreImp() }
    single<ExtraEventRuleResolver> { ExtraEventRuleResolverImp() }
    single { SetEventListenerUsecase(get(named("IODispatcher")), get(), get(), get()) }
}
