package com.melteno.common.global.model.event

/**
 * dataEvent  数据点
 */
data class Event(
    val name: String = "",                              //  数据点名称
    val platform: String = "",                          //  平台名
    val adjust: String = "",                            //  adjust 配置
    val reportRatio: Double = 100.0                    // 0-100 数据点发送比例，默认为100
)
