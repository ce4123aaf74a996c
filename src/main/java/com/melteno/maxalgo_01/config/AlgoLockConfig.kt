package com.melteno.maxalgo_01.config

/**
 * 锁定策略配置：
 * - 按「H2/M1/L1」定义填充率阈值
 * - 各层锁定的失败次数阈值
 * - 各层锁定持续时长（小时）
 */
data class AlgoLockConfig(
    // 是否启用算法策略总开关
    val enabled: Boolean = false,
    // h2填充率
    val h2FillRate: Double = 0.0,
    // h1锁定h2失败次数
    val h1LockH2FailThreshold: Int = 0,
    // h1锁定h1失败次数
    val h1LockH1FailThreshold: Int = 0,
    // m1填充率
    val m1FillRate: Double = 0.0,
    // h2锁定m1失败次数
    val h2LockM1FailThreshold: Int = 0,
    // h2锁定h2失败次数
    val h2LockH2FailThreshold: Int = 0,
    // l1填充率
    val l1FillRate: Double = 0.0,
    // m1锁定l1失败次数
    val m1LockL1FailThreshold: Int = 0,
    // m1锁定m1失败次数
    val m1LockM1FailThreshold: Int = 0,
    // h2锁定时长(小时)
    val h2LockTimeHours: Int = 0,
    // m1锁定时长(小时)
    val m1LockTimeHours: Int = 0,
    // l1锁定时长(小时)
    val l1LockTimeHours: Int = 0,
    // 解锁失败时是否重置
    val unlockFailReset: Boolean = false
)
