/*
 * Debug hook: when the setting is on, it logs and toasts the ad's type, platform, eCPM and how
 * many ads of that type remain cached. It returns true only in that case.
 */
package com.melteno.griffin.debug

import android.app.Activity
import android.widget.Toast
import com.melteno.googlead.common.model.DGAdInfo
import com.melteno.googlead.common.model.DGAdType
import com.melteno.googlead.common.utils.DGAdLog
import com.melteno.googlead.common.utils.fetchBooleanValue

/**
 * Debug: with the debug key debug_mock_ad on, a cached ad is shown as a mock instead of the real one.
 */
object DGAdMockAdController {
    private const val TAG = "DGAdMockAdController"

    /**
     * Set by registerAdCacheMap and read only for its size. Until it is registered, the cached
     * count shows 0.
     */
    private var adCacheMap: MutableMap<DGAdType, ArrayList<DGAdInfo>>? = null

    fun registerAdCacheMap(map: MutableMap<DGAdType, ArrayList<DGAdInfo>>) {
        adCacheMap = map
    }

    fun showMockAd(activity: Activity, adInfo: DGAdInfo): Boolean {
        // With the setting off or missing, it returns false without reading the cache or touching
        // the UI.
        if (!fetchBooleanValue("debug_mock_ad", false)) return false
        val left = adCacheMap?.get(adInfo.adType)?.size ?: 0
        val message = "mock ${adInfo.adType} ${adInfo.platform} ecpm:${adInfo.ecpm}, cached left:$left"
        DGAdLog.d(TAG, message)
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
        return true
    }
}
