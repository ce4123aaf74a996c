/*
 * Describes one configured event and turns it into the two shapes used elsewhere: an Event for
 * reporting and a StatisticsData of thresholds. toEvent picks the report ratio from probability by
 * a one-based time window, so with probability [50.0, 80.0] a window of 2 gives 80.0 while 0 or 3
 * falls back to 100.0. sentCount and lastMatchedValues are the only mutable fields. toEvent copies
 * sentCount at the moment it is called, so later increments do not reach an Event already built.
 */
package com.melteno.common.model.event

import com.melteno.common.model.statistics.StatisticsData

/**
 * Only event_adjust has no default, so every construction must supply it.
 */
data class EventConfigItem(
    val event: String = "",
    val event_adjust: String,
    val platform: String = "",
    val window: Int = 1,
    val probability: Array<Double> = arrayOf(),
    val jr: Int = 0,
    val sc: Int = 0,
    val pc: Int = 0,
    val a: Int = 0,
    val ca: Int = 0,
    val yx: Int = 0,
    val dj: Int = 0,
    val r: Int = 0,
    val l: Int = 1,
    val ga: Int = 0,
    val rf: Int = 0,
    val mf: Int = 0,
    val za: Int = 0,
    val sr: Int = 0,
    val mr: Double = 0.0,
    val srx: Array<Int>? = arrayOf(),
    val lg: LgData? = null,
    val lgr: LgrData? = null,
    val lgr_utc0: LgrData? = null,
    val extra_events: Map<String, Int>? = null,
    val repeat: Int = 1,
    var sentCount: Int = 0, // 已发送次数
    var lastMatchedValues: Map<String, Any>? = null
) {

    /**
     * 将 EventConfigItem 转换为 Event
     * @param timeWindow 用于选择概率值的时间窗口
     * @return 转换后的 Event 对象
     */
    fun toEvent(timeWindow: Int): Event {
        // 根据 timeWindow 从 probability 数组中获取对应的概率值
        // 索引从 0 开始，因此减 1；越界时使用默认值 100.0
        val adjustedProbability = probability.getOrNull(timeWindow - 1) ?: 100.0

        // 创建并返回 Event 对象
        return Event(
            name = event,
            platform = platform,
            adjustEventToken = event_adjust,
            reportRatio = adjustedProbability,
            needReportState = false, // 默认值
            sentCount = this.sentCount // 使用 EventConfigItem 的已发送次数
        )
    }

    /**
     * Copies each field across by position. jr is widened to Double, and each of lg, lgr and
     * lgr_utc0 is rebuilt field by field into a new object, staying null when absent. A null
     * extra_events becomes an empty map.
     */
    fun toStatisticsData(): StatisticsData {
        // srx 恰好有两个元素时，转换为 srx[0] -> srx[1] 的映射
        val srxMap = if (srx != null && srx.isNotEmpty() && srx.size == 2) {
            // A two-element srx of [3, 7] yields {3=7}. A null srx, or one of any other length
            // such as [3] or [1, 2, 3], falls to the empty map below.
            mapOf(srx[0] to srx[1])
        } else {
            emptyMap()
        }

        return StatisticsData(
            timeWindow = window,
            ltv = jr.toDouble(),
            gameDuration = sc,
            appOpenFrequency = pc,
            adCountNoBanner = a,
            adClicksNoBanner = ca,
            victoryCount = yx,
            rewardAdCount = r,
            loginDay = l,
            advancedInterstitialRewardedAdCount = ga,
            anyInterstitialAdCount = rf,
            mixedInterstitialAdCount = mf,
            intermediateInterstitialRewardedAdCount = za,
            day1TopRank = sr,
            absoluteRevenueMultiplier = mr,
            playerLevel = dj,
            averageDayRank = srxMap,
            ltvGrowthInfo = lg?.let { LgData(it.ltvInFirstDay, it.timeWindow, it.multiple) },
            lgrInfo = lgr?.let { LgrData(it.startDay, it.targetDay, it.multiple) },
            lgrUtc0Info = lgr_utc0?.let { LgrData(it.startDay, it.targetDay, it.multiple) },
            extraEvents = extra_events ?: emptyMap()
        )
    }
}
