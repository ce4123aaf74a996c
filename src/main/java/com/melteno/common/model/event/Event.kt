/*
 * Holds one event's name, platform, adjust token, report ratio, report flag and send count, every
 * field defaulted.
 */
package com.melteno.common.model.event

data class Event(
    val name: String = "",
    val platform: String = "",
    val adjustEventToken: String = "",
    val reportRatio: Double = 100.0,
    val needReportState: Boolean = false,
    val sentCount: Int = 0 // 记录已发送次数的字段
)
