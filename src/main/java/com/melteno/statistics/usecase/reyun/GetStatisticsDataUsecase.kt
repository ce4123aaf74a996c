/*
 * Turns the statistics store, the ad-statistics store, the game-time flow and the event config
 * into one live Flow of StatisticsData for a given country. Each source is reduced to a single
 * value and passed through distinctUntilChanged, so a write that leaves that value unchanged does
 * not start a new combination. combineTransform waits until every source has emitted once. It then
 * hands the latest values, as a list in declaration order, to combineStatistics. Inserting,
 * removing or reordering entries in the list shifts the positions combineStatistics reads.
 */
package com.melteno.statistics.usecase.reyun

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import com.melteno.common.model.statistics.Country
import com.melteno.common.model.statistics.StatisticsData
import com.melteno.data.event.EventRepository
import com.melteno.data.statistics.repository.TimeStatisticsRepository
import com.melteno.statistics.usecase.reyun.game.GetGameDurationUsecase
import com.melteno.statistics.usecase.reyun.game.GetLoginDaysUsecase
import com.melteno.statistics.usecase.reyun.game.GetTimeWindowUsecase
import com.melteno.statistics.usecase.reyun.revenue.GetAbsoluteRevenueMultiplierUsecase
import com.melteno.statistics.usecase.reyun.revenue.GetDayTopRevenueRankUsecase
import com.melteno.statistics.usecase.reyun.revenue.GetLTVUsecase
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combineTransform
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * Emits a new StatisticsData each time a stored counter changes; the values go to
 * combineStatistics in the order it reads them.
 */
class GetStatisticsDataUsecase(
    private val statisticsDataStore: DataStore<Preferences>,
    private val adStatisticsDataStore: DataStore<Preferences>,
    private val getGameDurationUsecase: GetGameDurationUsecase,
    private val eventRepository: EventRepository,
    val getTimeWindowUsecase: GetTimeWindowUsecase,
    val getLoginDaysUsecase: GetLoginDaysUsecase,
    val getDayTopRevenueRankUsecase: GetDayTopRevenueRankUsecase,
    val getAbsoluteRevenueMultiplierUsecase: GetAbsoluteRevenueMultiplierUsecase,
    val getLTVUsecase: GetLTVUsecase,
    val timeStatisticsRepository: TimeStatisticsRepository
) {
    /**
     * Builds a fresh set of flows on each call; collectors share only the two stores. Missing keys
     * read as 0 or 0.0, so an empty store still produces a first emission.
     */
    operator fun invoke(country: Country): Flow<StatisticsData> {
        // Short aliases for the two injected stores, so the list below stays readable.
        val stats = statisticsDataStore
        val ads = adStatisticsDataStore
        // Typed as Any? because the entries mix Int, Double, Map<String, Int> and Boolean values,
        // so each position has to be cast back to its own type. The extra-event entry collects
        // every key that starts with EXTRA_EVENT_PREFIX and strips the prefix: extra_event_boss=3
        // becomes "boss" to 3, and each value is cast to Int.
        val flows: List<Flow<Any?>> = listOf(
            getGameDurationUsecase(),
            stats.data.map { it[StatisticsKeys.LTV] ?: 0.0 }.distinctUntilChanged(),
            stats.intFlow(StatisticsKeys.APP_OPEN_COUNT),
            stats.intFlow(StatisticsKeys.PLAYER_LEVEL),
            ads.intFlow(StatisticsKeys.AD_COUNT_NO_BANNER),
            ads.intFlow(StatisticsKeys.AD_CLICKS_NO_BANNER),
            stats.intFlow(StatisticsKeys.VICTORY_COUNT),
            ads.intFlow(StatisticsKeys.REWARD_AD_COUNT),
            ads.intFlow(StatisticsKeys.ADVANCED_AD_COUNT),
            ads.intFlow(StatisticsKeys.ANY_INTERSTITIAL_AD_COUNT),
            ads.intFlow(StatisticsKeys.MIXED_INTERSTITIAL_AD_COUNT),
            ads.intFlow(StatisticsKeys.INTERMEDIATE_AD_COUNT),
            stats.data.map { prefs ->
                prefs.asMap().filterKeys { it.name.startsWith(StatisticsKeys.EXTRA_EVENT_PREFIX) }
                    .map { (key, value) -> key.name.removePrefix(StatisticsKeys.EXTRA_EVENT_PREFIX) to value as Int }
                    .toMap()
            }.distinctUntilChanged(),
            // Not read by combineStatistics: emits again once the event config arrives, so the
            // statistics gathered before it are matched against it.
            eventRepository.getEventConfig().map { it != null }.distinctUntilChanged()
        )
        // Inside combineTransform, this is the FlowCollector, so combineStatistics can emit zero
        // or more StatisticsData per combination of values. The country comes from the invoke
        // argument.
        return combineTransform(flows) { values -> combineStatistics(this, values, country) }
    }
}
