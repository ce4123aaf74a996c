/*
 * Tracks, for one ad type, how many filled ads are cached per tier, and uses that to gate new
 * requests. onAdFilled and onAdConsumed update cacheCountByTier and highestFilledTierOrder as ads
 * are cached and shown. canRequest reads both and refuses a tier that is at its configured limit.
 * It also refuses any tier ranked below the best tier currently cached.
 */
package com.melteno.maxalgo_01.cache

import com.melteno.googlead.common.model.DGAdGrade
import com.melteno.googlead.common.model.DGAdType
import com.melteno.googlead.common.utils.DGAdLog
import com.melteno.maxalgo_01.config.TierCacheConfig
import com.melteno.maxalgo_01.model.AlgoAdUnit

/**
 * Tier 级缓存策略信息容器
 */
class TierCachePolicy(
    val config: TierCacheConfig,
    val adType: DGAdType,
) {

    /**
     * 当前各 Tier 的已填充缓存数量
     */
    private val cacheCountByTier = linkedMapOf<DGAdGrade, Int>()

    /**
     * 当前已填充缓存中最高层级序号
     *
     * 序号越小代表层级越高（High=0）。
     */
    private var highestFilledTierOrder: Int? = null

    /**
     * 记录一次广告填充
     */
    fun onAdFilled(adUnit: AlgoAdUnit) {
        // Counting is unconditional. The limit is checked only in canRequest, so a fill past the
        // cap still increments the count.
        val currentCount = cacheCountByTier[adUnit.tier] ?: 0
        cacheCountByTier[adUnit.tier] = currentCount + 1
        DGAdLog.d(TAG, "记录缓存填充, slot=${adUnit.key}, tier=${adUnit.tier.name}, cacheCount=${currentCount + 1}, adType=$adType")
        val tierOrder = adUnit.tier.toTierOrder()
        val currentFilledTopTierOrder = highestFilledTierOrder
        // A smaller order means a higher tier, so only a strictly higher tier replaces the
        // recorded top. For example, with Middle (1) on top, filling Low (2) keeps 1, while
        // filling High (0) sets it to 0.
        if (currentFilledTopTierOrder != null && tierOrder >= currentFilledTopTierOrder) {
            return
        }

        highestFilledTierOrder = tierOrder
        DGAdLog.d(TAG, "记录已填充层级, slot=${adUnit.key}, tier=${adUnit.tier.name}, adType=$adType")
    }

    /**
     * 记录一次广告消费
     */
    fun onAdConsumed(adUnit: AlgoAdUnit) {
        // Consuming a tier with no count gives -1, which is clamped to 0 and removes the entry, so
        // counts never go negative.
        val currentCount = (cacheCountByTier[adUnit.tier] ?: 0) - 1
        val normalizedCount = currentCount.coerceAtLeast(0)
        if (normalizedCount == 0) {
            cacheCountByTier.remove(adUnit.tier)
        } else {
            cacheCountByTier[adUnit.tier] = normalizedCount
        }

        // A full recompute is needed because removing the last ad of the top tier must expose the
        // next tier down. For example, with High 1 and Low 2, consuming High leaves a top order of
        // 2.
        recalculateHighestFilledTierOrder()

        DGAdLog.d(
            TAG,
            "记录缓存消费, slot=${adUnit.key}, tier=${adUnit.tier.name}, cacheCount=$normalizedCount, highestFilledTierOrder=${highestFilledTierOrder}, adType=$adType",
        )
    }

    /**
     * 判断 Tier 级缓存策略是否允许继续请求广告。
     */
    fun canRequest(adUnit: AlgoAdUnit): Boolean {
        // The limit check runs first, so a tier at its cap is refused even if it is the best tier
        // filled.
        if (isCacheLimitReached(adUnit.tier)) {
            val cacheCount = cacheCountByTier[adUnit.tier] ?: 0
            val limit = cacheLimit(adUnit.tier)
            DGAdLog.d(
                TAG,
                "广告单元被缓存上限阻断, slot=${adUnit.key}, tier=${adUnit.tier.name}, cacheCount=$cacheCount, limit=$limit, adType=$adType",
            )
            return false
        }

        val filledTopTierOrder = highestFilledTierOrder ?: return true
        val requestTierOrder = adUnit.tier.toTierOrder()
        // For example, with High (0) cached, a Middle (1) request is refused while High may still
        // request until it reaches its limit.
        val allowed = requestTierOrder <= filledTopTierOrder
        if (!allowed) {
            DGAdLog.d(
                TAG,
                "广告单元被已填充高层级阻断, slot=${adUnit.key}, tier=${adUnit.tier.name}, filledTierOrder=$filledTopTierOrder, adType=$adType",
            )
        }

        return allowed
    }

    /**
     * 判断某一层级是否达到缓存上限。
     */
    private fun isCacheLimitReached(tier: DGAdGrade): Boolean {
        val limit = cacheLimit(tier)
        val currentCount = cacheCountByTier[tier] ?: 0
        // A limit of 0 or below blocks the tier even with an empty cache, and Unknown always has a
        // limit of 0.
        return currentCount >= limit
    }

    /**
     * 基于当前计数重新计算仍有缓存的最高 Tier。
     */
    private fun recalculateHighestFilledTierOrder() {
        val filledTierOrders = cacheCountByTier
            .filterValues { it > 0 }
            .keys
            .map { it.toTierOrder() }

        // An empty map yields null, which canRequest treats as no tier restriction.
        highestFilledTierOrder = filledTierOrders.minOrNull()
    }

    /**
     * 当前 Tier 缓存上限。
     */
    private fun cacheLimit(tier: DGAdGrade): Int {
        return when (tier) {
            DGAdGrade.High -> config.highTierCache
            DGAdGrade.Middle -> config.midTierCache
            DGAdGrade.Low -> config.lowTierCache
            DGAdGrade.Unknown -> 0
        }
    }

    private fun DGAdGrade.toTierOrder(): Int {
        return when (this) {
            DGAdGrade.High -> 0
            DGAdGrade.Middle -> 1
            DGAdGrade.Low -> 2
            // Unknown sorts after every real tier, so it becomes the recorded top only when no
            // other tier is filled.
            DGAdGrade.Unknown -> Int.MAX_VALUE
        }
    }

    companion object {
        private const val TAG = "TierCachePolicy"
    }
}
