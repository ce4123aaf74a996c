/*
 * Toolkit settings with defaults. firstLaunchTime defaults to the epoch-millisecond time at
 * construction, not a fixed value.
 */
package com.melteno.common.model.config

import java.util.Date

data class ToolKitConfig(
    /**
     * 国家码
     */
    val country: String = "US",

    /**
     * 是否开启日志。true-开放，false-关闭
     */
    val isLogEnabled: Boolean = false,

    /**
     * 是否开启测试模式。true-开启，false-关闭
     */
    val isTestMode: Boolean = false,

    /**
     * 终端首次启动时间（时间戳）
     */
    val firstLaunchTime: Long = Date().time
)
