package com.melteno.common.model.toprevenue

/**
 * Daily top-revenue thresholds per country code.
 */
data class TopRevenue(
    val dauRevenue: Map<String, DauRevenue> = emptyMap()
)
