/*
 * Forwards ad calls from the app to one DGAdManager strategy, set by the first init call. Before
 * forwarding, most calls record state such as pause, banner visibility, token, position and
 * disabled types in DataTransferStation.contextData. Listeners and the exception and crypto
 * handlers are stored on DGAdHandler. Until init has run, each forwarding call goes through
 * checkAdTactic, which returns false, or throws when the settings enable debugging. Platform
 * bitmasks that contain the Admob bit also get the GoogleAdManager bit before they reach the
 * strategy.
 */
package com.melteno.google_ad_manager

import android.app.Activity
import android.content.Context
import android.graphics.Point

import com.melteno.googlead.common.listener.DGAdABTestListener
import com.melteno.googlead.common.listener.DGAdCryptoHandler
import com.melteno.googlead.common.listener.DGAdExceptionHandler
import com.melteno.googlead.common.listener.DGAdManagerListener
import com.melteno.googlead.common.listener.DGAdRevenueListener
import com.melteno.googlead.common.model.DGAdManager
import com.melteno.googlead.common.model.DGAdPlatform
import com.melteno.googlead.common.model.DGAdSettings
import com.melteno.googlead.common.model.DGAdType
import com.melteno.googlead.common.model.DataTransferStation
import com.melteno.googlead.common.utils.DGAdDips
import com.melteno.googlead.common.utils.DGAdHandler
import com.melteno.googlead.common.utils.DGAdLog

object DGAdMediationManager {
    private const val TAG = "DGAdMediationManager"

    /**
     * Assigned only by init. While it is null, every forwarding call is skipped or returns its
     * default value.
     */
    private var adTactic: DGAdManager? = null

    private var isInitialized: Boolean = false

    fun init(activity: Activity, adTactic: DGAdManager, dgAdSettings: DGAdSettings) {
        // Only the first call has any effect. Later calls log and return without replacing the
        // settings or the strategy.
        if (isInitialized) {
            DGAdLog.d(TAG, "DGAdMediationManager has been initialized")
            return
        }

        // The flag is set before the strategy's init runs, so a retry is refused even if that init
        // throws.
        isInitialized = true

        // Settings are stored before the strategy is initialised, because checkAdTactic reads
        // isDebuggerEnabled from them.
        DataTransferStation.settings = dgAdSettings
        DataTransferStation.isTestAdEnabled = dgAdSettings.isTestAdEnabled

        adTactic.let {
            this.adTactic = it

            DGAdLog.d("Version", "melteno_ad_manager_version : 4.2.0")

            it.init(activity)
        }
    }

    fun addAdManagerListener(adManagerListener: DGAdManagerListener) {
        adManagerListener.let {
            DGAdHandler.adManagerListener.add(it)
        }
    }

    fun addAdRevenueListener(adRevenueListener: DGAdRevenueListener) {
        adRevenueListener.let {
            DGAdHandler.adRevenueListener.add(it)
        }
    }

    fun addABTestListener(abTestListener: DGAdABTestListener) {
        abTestListener.let {
            DGAdHandler.adABTestListener.add(it)
        }
    }

    fun setAdExceptionHandler(exceptionHandler: DGAdExceptionHandler) {
        DGAdHandler.exceptionHandler = exceptionHandler
    }

    fun setAdCryptoHandler(handler: DGAdCryptoHandler) {
        DGAdHandler.cryptoHandler = handler
    }

    fun onPause() {
        // The flag is written before the strategy check, so it changes even when no strategy is
        // set.
        DataTransferStation.contextData.isPaused = true
        if (checkAdTactic()) {
            try {
                adTactic?.pause()
            } catch (e: Exception) {
                DGAdHandler.onException(e)
            }
        }
    }

    fun onResume() {
        DataTransferStation.contextData.isPaused = false
        if (checkAdTactic()) {
            try {
                adTactic?.resume()
            } catch (e: Exception) {
                DGAdHandler.onException(e)
            }
        }
    }

    fun showAd(token: String, adType: DGAdType, adPlatform: Long?) {
        // For banners, visibility and token are recorded before the strategy check. hideBanner
        // clears both.
        if (adType == DGAdType.Banner) {
            DataTransferStation.contextData.isBannerVisible = true
            DataTransferStation.contextData.bannerToken = token
        }
        if (checkAdTactic()) {
            try {
                // Admob also covers Google Ad Manager
                val platform = adPlatform?.let {
                    // If the mask has the Admob bit, the GoogleAdManager bit is ORed in, so a mask
                    // holding only Admob becomes Admob|GoogleAdManager. A mask without the Admob
                    // bit, or null, passes through unchanged.
                    if ((DGAdPlatform.Admob.value and it) != 0L) it or DGAdPlatform.GoogleAdManager.value else it
                }
                adTactic?.showAd(token, adType, platform)
            } catch (e: Exception) {
                DGAdHandler.onException(e)
            }
        }
    }

    fun setBannerPosition(isTop: Boolean) {
        DataTransferStation.contextData.isBannerTop = isTop
        if (checkAdTactic()) {
            // Unlike showAd, onPause and onResume, this call has no try block, so exceptions from
            // the strategy reach the caller.
            adTactic?.setBannerPosition(isTop)
        }
    }

    fun setBannerSize(bannerSize: Point) {
        // Only stores the size. getBannerSize converts it to pixels on each call.
        DataTransferStation.bannerSize = bannerSize
    }

    fun getBannerSize(context: Context): Point {
        // The stored size is treated as dips and converted with DGAdDips for this context. The
        // float result is truncated to an int, not rounded.
        val height = DGAdDips.asFloatPixels(DataTransferStation.bannerSize.y, context).toInt()
        val width = DGAdDips.asFloatPixels(DataTransferStation.bannerSize.x, context).toInt()
        return Point(width, height)
    }

    /**
     * Generates Java overloads that omit the trailing defaulted parameters.
     */
    @JvmOverloads
    fun isAdReady(adType: DGAdType, adGrade: Long? = null, adPlatform: Long? = null): Boolean {
        if (!checkAdTactic()) {
            return false
        }
        // Admob also covers Google Ad Manager
        val platform = adPlatform?.let {
            if ((DGAdPlatform.Admob.value and it) != 0L) it or DGAdPlatform.GoogleAdManager.value else it
        }
        // The !! relies on the checkAdTactic call above. Exceptions from the strategy are not
        // caught here.
        return adTactic!!.isAdReady(adType, adGrade, platform)
    }

    @JvmOverloads
    fun countAd(adType: DGAdType, grades: Long? = null, adPlatform: Long? = null): Int {
        if (!checkAdTactic()) {
            return 0
        }
        // Admob also covers Google Ad Manager
        val platform = adPlatform?.let {
            if ((DGAdPlatform.Admob.value and it) != 0L) it or DGAdPlatform.GoogleAdManager.value else it
        }
        return adTactic!!.countAd(adType, grades, platform)
    }

    fun disableAd(adType: DGAdType) {
        // Only these three types have flags. Any other type is reported through
        // DGAdHandler.onException but is still forwarded to the strategy.
        when (adType) {
            DGAdType.Banner -> DataTransferStation.contextData.isBannerDisabled = true
            DGAdType.Interstitial -> DataTransferStation.contextData.isInterstitialDisabled = true
            DGAdType.RewardedVideo -> DataTransferStation.contextData.isRewardedVideoDisabled = true
            else -> DGAdHandler.onException("disableAd: $adType")
        }
        if (checkAdTactic()) {
            adTactic?.disableAd(adType)
        }
    }

    fun hideBanner() {
        DataTransferStation.contextData.isBannerVisible = false
        DataTransferStation.contextData.bannerToken = ""
        if (checkAdTactic()) {
            adTactic?.hideBanner()
        }
    }

    /**
     * With debugging enabled, a missing strategy throws instead of returning false. In every
     * caller this check runs outside the try block, so the exception propagates to the app.
     */
    private fun checkAdTactic(): Boolean {
        if (adTactic == null) {
            if (DataTransferStation.settings.isDebuggerEnabled) {
                throw Exception("！！！广告策略未设置！！！")
            }
            return false
        }
        return true
    }

}
