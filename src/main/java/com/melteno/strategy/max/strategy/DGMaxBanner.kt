/*
 * Loads and shows one MAX banner unit inside an overlay added over the activity's content. load
 * delays only the first request. createLoad builds the MaxAdView and its overlay once, then loads
 * the ad either directly or after an Amazon pre-bid. MyBannerListener stores each loaded ad, gives
 * it a new transaction id and reports it through both dgMaxListener and DGAdHandler's listeners.
 * showAd and hideBanner toggle the overlay, and disableAd tears down the view, the overlay and the
 * loaded ad.
 */
package com.melteno.strategy.max.strategy

import android.app.Activity
import android.util.ArrayMap
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdResponse
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.melteno.amazonadapter.AmazonHelper
import com.melteno.googlead.common.model.BaseStrategy
import com.melteno.googlead.common.model.DGAdInfo
import com.melteno.googlead.common.model.DGAdPlatform
import com.melteno.googlead.common.model.DGAdType
import com.melteno.googlead.common.model.DGRouter
import com.melteno.googlead.common.model.DGRouterConstant
import com.melteno.googlead.common.model.DataTransferStation
import com.melteno.googlead.common.utils.DGAdHandler
import com.melteno.googlead.common.utils.DGAdLog
import com.melteno.strategy.max.placement.DGMaxListener
import com.melteno.strategy.max.utils.MaxUtils
import com.melteno.strategy.max.view.DGAdBannerView

import java.util.UUID

/**
 * One MAX banner unit shown in a DGAdBannerView laid over the activity. The ad loads
 * requestStartDelay seconds after the first show (with an Amazon pre-bid when a slot is given);
 * a single banner retries by itself, several are rotated by the placement.
 */
class DGMaxBanner(
    private val activity: Activity,
    private val unitId: String,
    private val amazonPadUnitId: String?,
    private val amazonUnitId: String?,
    private val requestStartDelay: Int,
    private val admobPlatformPrices: ArrayMap<String, Double>,
    private val isSingle: Boolean,
    private val dgMaxListener: DGMaxListener,
) : BaseStrategy<MaxAdView>() {

    companion object {
        private const val TAG = "DGMaxBanner"
    }

    var isShown = false
    private var bannerView: DGAdBannerView? = null
    private var adView: MaxAdView? = null
    /**
     * The last loaded ad. showAd reports a display only when it is set, and resume reloads while
     * it is null.
     */
    private var loadedAd: MaxAd? = null
    /**
     * Blocks overlapping loads; both load callbacks clear it.
     */
    private var isLoading = false
    /**
     * Set by showAd. While it is empty, createDGAdInfo falls back to the game's banner token.
     */
    private var token = ""
    // The game's request (DGAdMediationManager.showAd / hideBanner) decides whether a loaded banner shows.
    private val isVisible get() = DataTransferStation.contextData.isBannerVisible
    /**
     * Replaced by a new UUID on every load, so each loaded ad reports its own transaction id.
     */
    private var transId = ""

    override fun load(isFirstLoad: Boolean) {
        if (isFirstLoad) {
            DGAdLog.d(TAG, "Max banner 首次加载, 延迟 $requestStartDelay 秒")
            // requestStartDelay is in seconds, so a value of 3 posts the load 3000 ms later.
            DGAdHandler.postInMain(Runnable { createLoad() }, requestStartDelay * 1000L)
        } else {
            createLoad()
        }
    }

    private fun createLoad() {
        // A load skipped while paused is retried by resume, but only once the view exists.
        if (DataTransferStation.contextData.isBannerDisabled || isLoading || isPause) {
            DGAdLog.w(TAG, "Max banner 跳过请求: loading=$isLoading pause=$isPause")
            return
        }
        // The view, its listeners and its overlay are built only on the first load and reused
        // after that.
        val view = adView ?: MaxAdView(unitId, activity).also {
            it.setListener(MyBannerListener(this))
            it.setRevenueListener(MyRevenueListener(this))
            attach(it)
            adView = it
        }
        // Set before the Amazon call, so a second createLoad cannot start during the pre-bid.
        isLoading = true
        DGAdHandler.adManagerListener.onAdStartLoad(DGAdType.Banner, "Max")
        // A tablet uses the pad slot (728x90), a phone the phone slot (320x50).
        val isPad = activity.resources.configuration.smallestScreenWidthDp >= 600
        val slot = if (isPad) amazonPadUnitId else amazonUnitId
        // Without an Amazon slot for this device size, the MAX load starts at once.
        if (slot.isNullOrEmpty()) {
            view.loadAd()
            return
        }
        // Either Amazon outcome still loads the MAX ad; the response or the error is passed along
        // as a local extra parameter.
        AmazonHelper.loadAmazonBannerAd(slot, if (isPad) 728 else 320, if (isPad) 90 else 50, object : AmazonHelper.AmazonCallback {
            override fun onSuccess(dtbAdResponse: DTBAdResponse?) {
                view.setLocalExtraParameter("amazon_ad_response", dtbAdResponse)
                view.loadAd()
            }

            override fun onFailure(adError: AdError?) {
                view.setLocalExtraParameter("amazon_ad_error", adError)
                view.loadAd()
            }
        })
    }

    private fun attach(view: MaxAdView) {
        val banner = DGAdBannerView(activity)
        // The ad view fills the banner view, which sits in a full-screen RelativeLayout added on
        // top of the activity content.
        banner.addView(view, RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        banner.setPosition(DataTransferStation.contextData.isBannerTop)
        val root = RelativeLayout(activity)
        root.addView(banner)
        activity.addContentView(root, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // A view created while the game has banners hidden starts out gone.
        banner.visibility = if (isVisible) View.VISIBLE else View.GONE
        bannerView = banner
    }

    override fun showAd(token: String, adPlatform: Long?): Boolean {
        this.token = token
        // The overlay is made visible even before an ad loads; onAdLoaded then reports the display
        // because the game wants the banner visible.
        bannerView?.visibility = View.VISIBLE
        val ad = loadedAd
        if (ad == null) {
            // Only a show before any view exists starts loading, with the start delay. Later shows
            // without an ad wait for the pending load and return false.
            if (adView == null) load(true)
            return false
        }
        DGAdHandler.adManagerListener.onAdDisplayed(createDGAdInfo(ad))
        dgMaxListener.onAdDisplayed()
        return true
    }

    fun hideBanner() {
        bannerView?.visibility = View.GONE
        // Hidden callbacks fire only when an ad is loaded.
        loadedAd?.let {
            dgMaxListener.onAdHidden(this)
            DGAdHandler.adManagerListener.onAdHidden(createDGAdInfo(it))
        }
    }

    fun setBannerPosition(isTop: Boolean) {
        bannerView?.setPosition(isTop)
    }

    override fun resume() {
        super.resume()
        // Reloads only when a view exists but holds no ad, for example after a load was skipped
        // while paused.
        if (loadedAd == null && adView != null) createLoad()
    }

    override fun disableAd() {
        super.disableAd()
        hideBanner()
        // the loaded banner is destroyed: it leaves the ad cache
        loadedAd?.let { DGRouter.setValue(DGRouterConstant.AD_CACHE_INVALIDATE_ROUTER, createDGAdInfo(it)) }
        adView?.destroy()
        (bannerView?.parent?.parent as? ViewGroup)?.removeView(bannerView?.parent as View)
        // Cleared so that a later showAd builds a new view and overlay through load(true).
        adView = null
        bannerView = null
        loadedAd = null
    }

    fun createDGAdInfo(maxAd: MaxAd): DGAdInfo {
        // A banner the placement rotated to was never shown itself: it reports the game's banner token.
        val token = this.token.ifEmpty { DataTransferStation.contextData.bannerToken.orEmpty() }
        val info = MaxUtils.createAdInfo(maxAd, token, DGAdType.Banner, transId, 0.0, "USD", "Max", 0L)
        // Prices are keyed by the network placement. An AdMob ad with a positive configured price
        // reports that price instead, so 1.5 gives an ecpm of 1.5 and a revenue of 0.0015.
        val price = admobPlatformPrices[maxAd.networkPlacement] ?: 0.0
        if (DGAdPlatform.Admob == info.platform && price > 0) {
            info.ecpm = price
            info.revenue = price * 0.001
        }
        return info
    }

    private class MyRevenueListener(private val banner: DGMaxBanner) : MaxAdRevenueListener {
        override fun onAdRevenuePaid(ad: MaxAd) {
            // The revenue report is posted to the main thread 500 ms later.
            DGAdHandler.postInMain({ DGAdHandler.adRevenueListener.onAdRevenuePaid(banner.createDGAdInfo(ad)) }, 500)
        }
    }

    private class MyBannerListener(private val banner: DGMaxBanner) : MaxAdViewAdListener {
        override fun onAdLoaded(ad: MaxAd) {
            DGAdLog.d(TAG, "Max banner 加载成功: unitId:${ad.adUnitId} networkName:${ad.networkName}")
            banner.isLoading = false
            // A success resets the backoff used by the single-unit retry.
            banner.retryAttempt = 0
            banner.loadedAd = ad
            banner.transId = UUID.randomUUID().toString()
            val info = banner.createDGAdInfo(ad)
            banner.dgMaxListener.onAdLoaded(info, banner)
            DGAdHandler.adManagerListener.onAdLoaded(info)
            // When the game wants the banner visible, the ad counts as displayed as soon as it
            // loads.
            if (banner.isVisible) {
                DGAdHandler.adManagerListener.onAdDisplayed(info)
                banner.dgMaxListener.onAdDisplayed()
            }
        }

        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
            DGAdLog.e(TAG, "Max banner 加载失败 unitId:$adUnitId code:${error.code} message:${error.message}")
            banner.isLoading = false
            DGAdHandler.adManagerListener.onAdLoadFailed(adUnitId, error.message)
            banner.dgMaxListener.onAdLoadFailed(banner)
            // With several units there is no retry here; the placement learns of the failure
            // through dgMaxListener.
            if (banner.isSingle) {
                // A single unit has no other banner to rotate to: retry it with a growing delay (2 s .. 64 s).
                banner.retryAttempt++
                val delay = 1000L shl banner.retryAttempt.coerceAtMost(6)
                DGAdHandler.postInMain(Runnable { banner.createLoad() }, delay)
            }
        }

        /**
         * Display and hide are reported from showAd, onAdLoaded and hideBanner instead of these
         * SDK callbacks.
         */
        override fun onAdDisplayed(ad: MaxAd) {}

        override fun onAdHidden(ad: MaxAd) {}

        override fun onAdClicked(ad: MaxAd) {
            banner.dgMaxListener.onAdClicked()
            DGAdHandler.adManagerListener.onAdClicked(banner.createDGAdInfo(ad))
        }

        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
            banner.dgMaxListener.onAdDisplayFailed(banner)
            DGAdHandler.adManagerListener.onAdDisplayFailed(banner.createDGAdInfo(ad))
        }

        override fun onAdExpanded(ad: MaxAd) {}

        override fun onAdCollapsed(ad: MaxAd) {}
    }
}
