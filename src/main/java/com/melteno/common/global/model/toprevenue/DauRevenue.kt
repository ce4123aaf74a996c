/*
 * Aggregate user and paying-user counts plus keyed top values, defaulting to zero.
 */
package com.melteno.common.global.model.toprevenue

data class DauRevenue(
    val aggr_user_cnt: Double = 0.0,
    val aggr_payuser_cnt: Double = 0.0,
    val aggr_top: Map<String, Double> = emptyMap()
)
