package com.melteno.maxalgo_01.model

import com.melteno.googlead.common.model.DGAdGrade
import com.melteno.googlead.common.model.DGAdType

/**
 * maxAlgo-01 统一广告单元配置。
 */
data class AlgoAdUnit(
    val key: String,
    val format: DGAdType,
    val tier: DGAdGrade,
    val priority: Int,
    val maxUnitId: String,
    val apsUnitId: String?,
    val startDelaySeconds: Int,
    val retryIntervalsSeconds: List<Int>
)
