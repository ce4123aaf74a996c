/*
 * Abstract ad manager with lifecycle and banner controls. Its readiness checks, counts and show
 * requests can be narrowed by optional grade and platform values.
 */
package com.melteno.googlead.common.model

import android.app.Activity

/**
 * The tactic behind DGAdMediationManager.
 */
abstract class DGAdManager {
    abstract fun init(activity: Activity)
    abstract fun pause()
    abstract fun resume()
    abstract fun setBannerPosition(isTop: Boolean)
    abstract fun disableAd(adType: DGAdType)
    abstract fun hideBanner()
    abstract fun isAdReady(adType: DGAdType, adGrade: Long?, adPlatform: Long?): Boolean
    abstract fun countAd(adType: DGAdType, adGrade: Long?, adPlatform: Long?): Int
    abstract fun showAd(token: String, adType: DGAdType, adPlatform: Long?)
}
