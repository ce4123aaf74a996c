/*
 * Keeps per-type fill statistics for the rewarded-video and interstitial caches and, on each cache
 * add or remove, builds a DGAdRequestCacheInfo snapshot and sends it through the injected report
 * callback. Each add or remove first updates the CacheStats for that ad type, and only then builds
 * the event, so the event carries the updated fill count and interval. A remove flagged as pending
 * display also keeps its event, keyed by transaction id. A later onAdDisplayed with the same id
 * takes that event out and passes it to the attach callback, and it does so only once.
 */
package com.melteno.googlead.event.requestcache

import com.melteno.googlead.common.model.DGAdGrade
import com.melteno.googlead.common.model.DGAdInfo
import com.melteno.googlead.common.model.DGAdType
import java.util.concurrent.TimeUnit

/**
 * The clock and both callbacks can be injected, and by default they go to the system time and to
 * DGAdRequestCacheReporter.
 */
internal class DGAdRequestCacheInventoryTracker(
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val reportEvent: (DGAdInfo, DGAdRequestCacheInfo) -> Unit = DGAdRequestCacheReporter::report,
    private val attachEvent: (DGAdInfo, DGAdRequestCacheInfo) -> Unit = DGAdRequestCacheReporter::attach
) {
    // isEmpty starts true, so a first add followed by a remove that empties the cache counts as
    // one fill cycle.
    private data class CacheStats(
        var fillCount: Int = 0,
        var lastEmptyTimeMillis: Long = 0,
        var isEmpty: Boolean = true,
        var fillIntervalSeconds: Long = 0
    )

    // Serves as the starting lastEmptyTimeMillis for each type, so intervals before the first
    // emptying are measured from construction.
    private val initTimeMillis = clock()
    private val statsMap = mutableMapOf<DGAdType, CacheStats>()
    // A second pending remove with the same transaction id replaces the earlier entry.
    private val pendingRemoveMap = mutableMapOf<String, DGAdRequestCacheInfo>()

    fun onCacheAdded(changedAd: DGAdInfo, inventory: List<DGAdInfo>) {
        /**
         * Null and every other ad type return early without touching stats or reporting.
         */
        val adType = trackedAdType(changedAd.adType) ?: return
        updateFillStatsOnAdd(adType)
        reportEvent(changedAd, buildEvent("add", changedAd, adType, inventory))
    }

    fun onCacheRemoved(
        changedAd: DGAdInfo,
        inventory: List<DGAdInfo>,
        pendingDisplay: Boolean = false
    ) {
        val adType = trackedAdType(changedAd.adType) ?: return
        updateFillStatsOnRemove(adType, inventory)
        val eventInfo = buildEvent("remove", changedAd, adType, inventory)
        reportEvent(changedAd, eventInfo)
        if (pendingDisplay) {
            // Without a transaction id nothing is stored, so onAdDisplayed cannot later attach
            // this event.
            changedAd.transactionId?.let { pendingRemoveMap[it] = eventInfo }
        }
    }

    fun onAdDisplayed(adInfo: DGAdInfo) {
        val transactionId = adInfo.transactionId ?: return
        // remove makes each stored event attach at most once.
        val eventInfo = pendingRemoveMap.remove(transactionId) ?: return
        attachEvent(adInfo, eventInfo)
    }

    private fun buildEvent(
        action: String,
        changedAd: DGAdInfo,
        adType: DGAdType,
        inventory: List<DGAdInfo>
    ): DGAdRequestCacheInfo {
        val stats = getStats(adType)
        return DGAdRequestCacheInfo(
            adType = adType,
            adfillCount = stats.fillCount,
            adfillInterval = stats.fillIntervalSeconds,
            adCacheActionInfo = listOf(buildCacheActionInfo(action, changedAd)),
            adRequestInfo = DGAdRequestCacheTracker.snapshotRequestInfo(adType),
            adInventoryInfo = inventory.map { buildAdInfoMap(it, includeTier = true) },
            adQueueInfo = DGAdRequestCacheTracker.snapshotQueueInfo(
                adType,
                getReadyAdUnitNames(inventory)
            )
        )
    }

    private fun buildCacheActionInfo(action: String, adInfo: DGAdInfo): Map<String, Any> {
        return linkedMapOf<String, Any>().apply {
            put("ad_action", action)
            putAll(buildAdInfoMap(adInfo, includeTier = true))
        }
    }

    private fun buildAdInfoMap(adInfo: DGAdInfo, includeTier: Boolean): Map<String, Any> {
        val map = linkedMapOf<String, Any>()
        if (includeTier) {
            // Tier is written first because the map is insertion-ordered.
            map["ad_tier"] = adInfo.adGrade.toAdTier()
        }
        map["ad_unit_name"] = DGAdRequestCacheTracker.resolveAdUnitName(adInfo)
        // Falls back from the network unit id to the unit id, and then to an empty string.
        map["ad_unit"] = adInfo.networkUnitId ?: adInfo.unitId ?: ""
        map["ad_platform"] = adInfo.platform?.name ?: adInfo.networkName ?: ""
        map["ad_unit_id"] = adInfo.unitId ?: ""
        map["ad_ecpm"] = adInfo.ecpm ?: 0.0
        return map
    }

    // Blank resolved names are dropped, so the queue snapshot gets only names it can match.
    private fun getReadyAdUnitNames(inventory: List<DGAdInfo>): List<String> {
        return inventory
            .map { DGAdRequestCacheTracker.resolveAdUnitName(it) }
            .filter { it.isNotBlank() }
    }

    private fun updateFillStatsOnAdd(adType: DGAdType) {
        updateFillInterval(adType)
        getStats(adType).isEmpty = false
    }

    // A fill cycle is counted each time the cache goes from non-empty to empty.
    private fun updateFillStatsOnRemove(adType: DGAdType, inventory: List<DGAdInfo>) {
        // The interval is refreshed on every remove, even when the cache stays non-empty.
        updateFillInterval(adType)
        if (inventory.isNotEmpty()) {
            getStats(adType).isEmpty = false
            return
        }
        val stats = getStats(adType)
        // Example: add, remove to empty gives fillCount 1, and a second remove while already empty
        // leaves it at 1.
        if (!stats.isEmpty) {
            stats.fillCount += 1
        }
        stats.isEmpty = true
        stats.lastEmptyTimeMillis = clock()
    }

    private fun updateFillInterval(adType: DGAdType) {
        val stats = getStats(adType)
        // Negative differences from a clock moving backwards become 0. Example: 2500 ms converts
        // to 2 seconds, because toSeconds truncates.
        val interval = (clock() - stats.lastEmptyTimeMillis).coerceAtLeast(0)
        stats.fillIntervalSeconds = TimeUnit.MILLISECONDS.toSeconds(interval)
    }

    private fun getStats(adType: DGAdType): CacheStats {
        // Stats are created lazily the first time a type is seen.
        return statsMap.getOrPut(adType) { CacheStats(lastEmptyTimeMillis = initTimeMillis) }
    }

    private fun trackedAdType(adType: DGAdType?): DGAdType? {
        return when (adType) {
            DGAdType.RewardedVideo,
            DGAdType.Interstitial -> adType
            else -> null
        }
    }

    // A null grade, or any other grade, maps to "unknown".
    private fun DGAdGrade?.toAdTier(): String = when (this) {
        DGAdGrade.High -> "high"
        DGAdGrade.Middle -> "middle"
        DGAdGrade.Low -> "low"
        else -> "unknown"
    }

}
