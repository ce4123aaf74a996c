/*
 * Mutable record of one interstitial request. Time is 0, success is false and the other fields are
 * null until set.
 */
package com.melteno.googlead.common.utils

import com.melteno.googlead.common.model.DGAdMedian
import com.melteno.googlead.common.model.DGAdPlatform

/**
 * One interstitial request, as recorded for DebugDataStatistic.
 */
class DebugStartData {
    var time: Long = 0
    var success: Boolean = false
    var unitId: String? = null
    var platform: DGAdPlatform? = null
    var mediation: DGAdMedian? = null
}
