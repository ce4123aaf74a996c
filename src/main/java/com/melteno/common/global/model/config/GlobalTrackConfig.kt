/*
 * Holds an app key plus debug and logging flags, both off by default.
 */
package com.melteno.common.global.model.config

data class GlobalTrackConfig(
    val appKey: String,
    val isDebug: Boolean = false,
    val isLogEnabled: Boolean = false
)
