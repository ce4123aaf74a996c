/*
 * Debug hook that rewrites a loaded ad info's platform, grade and eCPM from a JSON object in the
 * debug settings. Each field is applied only when present.
 */
package com.melteno.griffin.debug

import com.melteno.googlead.common.model.DGAdGrade
import com.melteno.googlead.common.model.DGAdInfo
import com.melteno.googlead.common.model.DGAdPlatform
import com.melteno.googlead.common.model.DataTransferStation
import com.melteno.googlead.common.utils.DGAdLog

/**
 * Debug: the debug key debug_force_next_ad ({"platform": "...", "adGrade": "...", "ecpm": n}) is
 * applied once, to the next loaded ad.
 */
object DGAdForceNextAdController {
    private const val TAG = "DGAdForceNextAdController"
    private const val KEY = "debug_force_next_ad"

    fun applyToAdInfo(adInfo: DGAdInfo) {
        val force = DataTransferStation.debugSettings.optJSONObject(KEY) ?: return
        // The key is removed before anything is applied, so the override reaches only one ad.
        DataTransferStation.debugSettings.remove(KEY)
        // Names must match enum constants exactly; valueOf throws on other text, so "Admob" works
        // but "admob" does not.
        force.optString("platform").takeIf { it.isNotEmpty() }?.let { adInfo.platform = DGAdPlatform.valueOf(it) }
        force.optString("adGrade").takeIf { it.isNotEmpty() }?.let { adInfo.adGrade = DGAdGrade.valueOf(it) }
        // has is checked first because optDouble returns NaN for a missing key.
        if (force.has("ecpm")) adInfo.ecpm = force.optDouble("ecpm")
        DGAdLog.d(TAG, "forced next ad: $force")
    }
}
