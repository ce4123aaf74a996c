package com.melteno.data.taichi.datastore.model

/**
 * One revenue/time event of the GlobalTrack config, with its runtime state (revenue and minutes
 * gathered but not reported yet).
 */
data class TaichiEventItem(
    val event_name: String = "",
    val adjust_token: String? = null,
    val platform: List<String>? = null,
    // Revenue (USD) that must be gathered before the event is reported; null: no revenue report.
    val base: Double? = null,
    // Minutes of play before the one-time report, and between repeated reports.
    val sc_A: Int? = null,
    val sc_B: Int? = null,
    // The last time window (day since first launch) the event applies in; null: every window.
    val window: Int? = null,
    // App version-code rule (VersionRuleMatcher); null: every version.
    val version: String? = null,
    var value: Double = 0.0,
    var revenue: Double = 0.0,
    var remainMinutes: Int = 0,
    var timeReported: Boolean = false
)
