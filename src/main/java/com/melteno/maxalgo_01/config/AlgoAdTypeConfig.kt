package com.melteno.maxalgo_01.config

import com.melteno.googlead.common.model.DGAdType
import com.melteno.maxalgo_01.model.AlgoAdUnit

/**
 * 某一种广告类型下的完整算法配置。
 *
 * 它把"层级缓存"和"锁定补偿"两组规则与广告单元列表放在一起。
 */
data class AlgoAdTypeConfig(
    val adType: DGAdType,
    val adUnits: List<AlgoAdUnit> = emptyList(),
    val tierCacheConfig: TierCacheConfig = TierCacheConfig(),
    val lockConfig: AlgoLockConfig = AlgoLockConfig(),
)
