/*
 * Holds cache counts for three price tiers, each defaulting to zero.
 */
package com.melteno.maxalgo_01.config

data class TierCacheConfig(
    // 高价层缓存个数
    val highTierCache: Int = 0,
    // 中价层缓存个数
    val midTierCache: Int = 0,
    // 低价层缓存个数
    val lowTierCache: Int = 0
)
