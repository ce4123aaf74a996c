package com.melteno.googlead.common.model

/**
 * Host settings handed to DGAdMediationManager.init. installHours below 0 means unknown; memory is
 * in GB and filled from the device when 0.
 */
data class DGAdSettings(
    val isDebuggerEnabled: Boolean,
    val isTestAdEnabled: Boolean,
    val countryCode: String,
    val installHours: Int,
    val insId: String?,
    var memory: Double,
    val channelSource: String?,
    val applovinAppKey: String?,
    val userId: String?
)
