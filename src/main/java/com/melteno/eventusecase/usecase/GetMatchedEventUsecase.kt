package com.melteno.eventusecase.usecase

import com.melteno.common.model.event.EventConfig
import com.melteno.common.model.event.EventConfigItem
import com.melteno.common.model.statistics.StatisticsData
import com.melteno.data.event.EventRepository
import kotlinx.coroutines.flow.first

/**
 * The config items not sent yet whose rules the statistics meet; each is marked sent (sentCount 1)
 * in the stored config, so it is reported once.
 */
class GetMatchedEventUsecase(private val eventRepository: EventRepository) {
    suspend operator fun invoke(statisticsData: StatisticsData?): Result<List<EventConfigItem>> {
        if (statisticsData == null) return Result.success(emptyList())
        // Read outside runCatching, so a cancelled match is not reported as an error.
        val eventConfig = eventRepository.getEventConfig().first() ?: return Result.success(emptyList())
        return runCatching { match(eventConfig, statisticsData) }
    }

    private fun match(eventConfig: EventConfig, statisticsData: StatisticsData): List<EventConfigItem> {
        val matched = eventConfig.eventConfigItemList.filter { it.sentCount == 0 && it.isMetBy(statisticsData, 1) }
        if (matched.isNotEmpty()) {
            matched.forEach { it.sentCount = 1 }
            eventRepository.saveEventConfig(eventConfig)
        }
        return matched
    }
}

/**
 * Each non-zero rule must be met within the item's window. Counters must reach their threshold
 * times [times] (the n-th report of a repeated event needs n times the count); level, login day,
 * revenue multiplier, ranks and LTV growth are compared as they are.
 */
internal fun EventConfigItem.isMetBy(data: StatisticsData, times: Int): Boolean {
    if (data.timeWindow > window) return false
    val counters = listOf(
        sc to data.gameDuration, pc to data.appOpenFrequency, a to data.adCountNoBanner,
        ca to data.adClicksNoBanner, yx to data.victoryCount, r to data.rewardAdCount,
        ga to data.advancedInterstitialRewardedAdCount, rf to data.anyInterstitialAdCount,
        mf to data.mixedInterstitialAdCount, za to data.intermediateInterstitialRewardedAdCount
    ) + extra_events.orEmpty().map { (name, count) -> count to (data.extraEvents[name] ?: 0) }
    if (counters.any { (goal, value) -> goal > 0 && value < goal * times }) return false
    if (dj > 0 && data.playerLevel < dj) return false
    if (l > 1 && data.loginDay < l) return false
    if (mr > 0 && data.absoluteRevenueMultiplier < mr) return false
    if (jr > 0 && data.day1TopRank !in 1..jr) return false
    val rankRule = srx
    if (rankRule != null && rankRule.size == 2 && (data.averageDayRank[rankRule[0]] ?: 0) !in 1..rankRule[1]) return false
    lg?.let { goal ->
        val info = data.ltvGrowthInfo ?: return false
        if (info.ltvInFirstDay < goal.ltvInFirstDay || data.timeWindow > goal.timeWindow || info.multiple < goal.multiple) return false
    }
    lgr?.let { if (!it.isMetBy(data.ltvByDay)) return false }
    lgr_utc0?.let { if (!it.isMetBy(data.ltvByDayUtc)) return false }
    return true
}

// LTV up to targetDay over LTV up to startDay.
private fun com.melteno.common.model.event.LgrData.isMetBy(ltvByDay: Map<Int, Double>): Boolean {
    val start = ltvByDay.filterKeys { it <= startDay }.values.sum()
    val target = ltvByDay.filterKeys { it <= targetDay }.values.sum()
    return ltvByDay.keys.any { it >= targetDay } && start > 0 && target / start >= multiple
}
