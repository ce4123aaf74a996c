/*
 * Loads and shows one AppLovin MAX rewarded ad for a unit. When an Amazon unit is given, an Amazon
 * bid is requested first and its response or error is attached to the MAX ad before it loads. The
 * MAX callbacks update the fields this class shares with its listeners: loading and loaded flags,
 * the last ad, revenue, transId and cacheTime. Each event goes to dgMaxListener and the
 * DGAdHandler listeners with a DGAdInfo built by createDGAdInfo. showAd needs a ready ad, and the
 * token it stores is carried by every later info.
 */
package com.melteno.strategy.max.strategy

import android.app.Activity
import android.util.ArrayMap

import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdResponse
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
import com.melteno.admobadapter.AdmobHelper
import com.melteno.amazonadapter.AmazonHelper
import com.melteno.googlead.common.model.BaseStrategy
import com.melteno.googlead.common.model.DGAdInfo
import com.melteno.googlead.common.model.DGAdPlatform
import com.melteno.googlead.common.model.DGAdReward
import com.melteno.googlead.common.model.DGAdType
import com.melteno.googlead.common.model.DGRouter
import com.melteno.googlead.common.model.DGRouterConstant
import com.melteno.googlead.common.model.DataTransferStation
import com.melteno.googlead.common.utils.DGAdHandler
import com.melteno.googlead.common.utils.DGAdLog
import com.melteno.googlead.common.utils.lowerContains
import com.melteno.googlead.event.requestcache.DGAdRequestCacheTracker
import com.melteno.googleadmanageradapter.GoogleAdManagerHelper
import com.melteno.strategy.max.placement.DGMaxRewardListener
import com.melteno.strategy.max.utils.MaxUtils
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.OnPaidEventListener

import java.util.UUID

/**
 * Wraps one MaxRewardedAd, the rewarded twin of DGMaxInterstitial.
 */
class DGMaxRewardVideo(
    private val activity: Activity,
    private val unitId: String,
    private val amazonUnitId: String?,
    private val startDelayTime: Int,
    private val admobPlatformPrices: ArrayMap<String, Double>,
    private val dgMaxListener: DGMaxRewardListener,
) : BaseStrategy<MaxRewardedAd>() {

    companion object {
        private const val TAG = "DGMaxRewardVideo"
    }

    /**
     * Created once by createLoad and reused, so each later load calls loadAd on the same instance.
     */
    private var rewardedAd: MaxRewardedAd? = null
    /**
     * Set in loadAd and cleared by either load callback; while it is true, further loadAd calls
     * are skipped.
     */
    private var isLoading = false
    /**
     * True from onAdLoaded until showAd or a load failure; disableAd reads it to tell an unshown
     * cached ad from one already shown.
     */
    private var isLoaded = false
    /**
     * onAdLoaded resets these three to 0.0, "USD" and "Max", and MyPaidEventListener overwrites
     * them; a revenueValue of 0 means no paid event has come since the load.
     */
    private var revenueValue = 0.0
    private var revenueCurrency = "USD"
    private var revenueSource = "Max"
    /**
     * Empty until the first showAd; the load-failure A/B info also carries it.
     */
    private var token = ""
    private var cacheTime = 0L
    var maxAd: MaxAd? = null
        private set
    /**
     * A fresh UUID on each successful load, so every info for one loaded ad shares it.
     */
    var transId = ""
        private set

    override fun load(isFirstLoad: Boolean) {
        if (isFirstLoad) {
            DGAdLog.d(TAG, "Max 激励首次加载, 延迟 $startDelayTime 秒")
            // The delay is in seconds; for example, startDelayTime 3 posts the first request 3000
            // ms later on the main thread.
            DGAdHandler.postInMain(Runnable { createLoad() }, startDelayTime * 1000L)
        } else {
            createLoad()
        }
    }

    private fun createLoad() {
        DGAdLog.d(TAG, "Max 激励开始请求 $unitId")
        // A later load reuses the ad and its listeners and makes no new Amazon request.
        if (rewardedAd != null) {
            loadAd()
            return
        }
        val ad = MaxRewardedAd.getInstance(unitId, activity)
        rewardedAd = ad
        ad.setListener(MyRewardListener(this))
        ad.setRevenueListener(MyRevenueListener(this))
        if (amazonUnitId.isNullOrEmpty()) {
            loadAd()
            return
        }
        try {
            // Both outcomes store their result under their own key and then load, so the MAX
            // request runs whether Amazon succeeds or fails.
            AmazonHelper.loadAmazonRewardAd(amazonUnitId, object : AmazonHelper.AmazonCallback {
                override fun onFailure(adError: AdError?) {
                    ad.setLocalExtraParameter("amazon_ad_error", adError)
                    loadAd()
                }

                override fun onSuccess(dtbAdResponse: DTBAdResponse?) {
                    ad.setLocalExtraParameter("amazon_ad_response", dtbAdResponse)
                    loadAd()
                }
            })
        } catch (e: Exception) {
            // If the Amazon call throws at once, the ad still loads, without Amazon data.
            loadAd()
        }
    }

    private fun loadAd() {
        val ad = rewardedAd ?: return
        // Skipped when rewarded video is disabled for the app, a request is in flight, an ad is
        // already ready, or the strategy is paused.
        if (DataTransferStation.contextData.isRewardedVideoDisabled || isLoading || ad.isReady || isPause) {
            DGAdLog.w(TAG, "Max 激励跳过请求: loaded=$isLoaded loading=$isLoading pause=$isPause")
            return
        }
        DGAdLog.d(TAG, "Max 激励 loadAd ...")
        DGAdHandler.adManagerListener.onAdStartLoad(DGAdType.RewardedVideo, "Max")
        // This start record is matched by the success or failure record in MyRewardListener.
        DGAdRequestCacheTracker.onRequestStartWithKey(DGAdType.RewardedVideo, unitId, "max")
        isLoading = true
        ad.loadAd()
    }

    fun hasCache(): Boolean {
        // False before the first createLoad and whenever MAX does not report the ad ready.
        return rewardedAd?.isReady == true
    }

    override fun showAd(token: String, adPlatform: Long?): Boolean {
        if (!hasCache()) {
            DGAdLog.e(TAG, "Max 激励广告未准备好或者已经过期")
            return false
        }
        this.token = token
        // Cleared before showing so that disableAd no longer invalidates this ad.
        isLoaded = false
        rewardedAd?.showAd(activity)
        return true
    }

    /** Disabled, the loaded ad is shown no more: it leaves the ad cache. */
    override fun disableAd() {
        super.disableAd()
        // Only an ad that is loaded and not yet shown has its info published on the
        // cache-invalidate router.
        maxAd?.takeIf { isLoaded }?.let { DGRouter.setValue(DGRouterConstant.AD_CACHE_INVALIDATE_ROUTER, createDGAdInfo(it)) }
    }

    fun createDGAdInfo(maxAd: MaxAd, isLog: Boolean = false): DGAdInfo {
        val info = MaxUtils.createAdInfo(maxAd, token, DGAdType.RewardedVideo, transId, revenueValue, revenueCurrency, revenueSource, cacheTime)
        // Without a paid event, an Admob ad falls back to the configured price of its placement.
        val price = admobPlatformPrices[maxAd.networkPlacement] ?: 0.0
        // Example: with no paid event, an Admob ad and a configured price of 12.0 give an ecpm of
        // 12.0 and a revenue of 0.012; a placement missing from the map gives 0.0 and no override.
        if (revenueValue <= 0 && DGAdPlatform.Admob == info.platform && price > 0) {
            info.ecpm = price
            info.revenue = price * 0.001
            if (isLog) DGAdLog.e(TAG, "admob 激励获取不到真实收入!")
        }
        return info
    }

    /**
     * Hooked onto the Google ad behind MAX; each paid event overwrites the shared revenue fields,
     * which the next createDGAdInfo reads.
     */
    private class MyPaidEventListener(private val video: DGMaxRewardVideo, private val source: String) : OnPaidEventListener {
        override fun onPaidEvent(adValue: AdValue) {
            // Micros divided by 1000 give the value per thousand impressions; for example, 2500
            // micros (0.0025 in currency) becomes 2.5.
            video.revenueValue = adValue.valueMicros / 1000.0
            video.revenueCurrency = adValue.currencyCode
            video.revenueSource = source
            DGAdLog.d(TAG, "Max 激励 $source 真实价格 ${video.revenueValue}")
        }
    }

    private class MyRevenueListener(private val video: DGMaxRewardVideo) : MaxAdRevenueListener {
        override fun onAdRevenuePaid(ad: MaxAd) {
            // The info is built when the delayed task runs, so it reads the revenue fields as they
            // stand 500 ms after MAX's callback.
            DGAdHandler.postInMain({ DGAdHandler.adRevenueListener.onAdRevenuePaid(video.createDGAdInfo(ad, true)) }, 500)
        }
    }

    /**
     * Each callback builds an info from the current state and passes the event to dgMaxListener
     * and the DGAdHandler listeners.
     */
    private class MyRewardListener(private val video: DGMaxRewardVideo) : MaxRewardedAdListener {
        override fun onAdLoaded(ad: MaxAd) {
            DGAdLog.d(TAG, "Max 激励加载成功: unitId:${ad.adUnitId} networkName:${ad.networkName}")
            video.isLoaded = true
            video.isLoading = false
            video.maxAd = ad
            // The revenue fields are reset before the paid listener is attached, so the previous
            // ad's paid value does not carry over.
            video.revenueValue = 0.0
            video.revenueCurrency = "USD"
            video.revenueSource = "Max"
            if (ad.networkName.lowerContains("admob") || ad.networkName.lowerContains("adsense")) {
                // If AdmobHelper finds no rewarded ad, no hook is set and createDGAdInfo falls
                // back to the configured price.
                AdmobHelper.getRewardedAd(ad)?.onPaidEventListener = MyPaidEventListener(video, "Admob")
            }
            if (ad.networkName.lowerContains("ad manager")) {
                // Both the adapter and its ad must be found; if either is null, no hook is set.
                GoogleAdManagerHelper.getGamMAXAdapter(ad)?.let { GoogleAdManagerHelper.getRewardAd(it) }
                    ?.onPaidEventListener = MyPaidEventListener(video, "GoogleAdManager")
            }
            // These are set before createDGAdInfo so that the load info already carries them.
            video.cacheTime = System.currentTimeMillis()
            video.transId = UUID.randomUUID().toString()
            val info = video.createDGAdInfo(ad)
            DGAdRequestCacheTracker.onRequestSuccessWithKey(DGAdType.RewardedVideo, video.unitId, "max")
            video.dgMaxListener.onAdLoaded(info, video)
            DGAdHandler.adManagerListener.onAdLoaded(info)
            DGAdHandler.adABTestListener.onABTestCallback(info)
        }

        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
            DGAdLog.e(TAG, "Max 激励加载失败 unitId:$adUnitId code:${error.code} message:${error.message}")
            video.isLoading = false
            video.isLoaded = false
            DGAdRequestCacheTracker.onRequestFailWithKey(DGAdType.RewardedVideo, video.unitId, "max")
            DGAdHandler.adABTestListener.onABTestCallback(
                MaxUtils.createABTestAdInfo(video.token, error.waterfall?.testName ?: "", video.unitId, DGAdType.RewardedVideo))
            video.dgMaxListener.onAdLoadFailed(video)
            DGAdHandler.adManagerListener.onAdLoadFailed(video.unitId, error.message)
        }

        override fun onAdDisplayed(ad: MaxAd) {
            val info = video.createDGAdInfo(ad)
            video.dgMaxListener.onAdDisplayed()
            // A display is reported as two events to each listener: displayed, then video started.
            video.dgMaxListener.onRewardedVideoStarted()
            DGAdHandler.adManagerListener.onAdDisplayed(info)
            DGAdHandler.adManagerListener.onRewardedVideoStarted(info)
        }

        override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {
            val info = video.createDGAdInfo(ad)
            video.dgMaxListener.onRewardedVideoCompleted()
            // Completed is reported before rewarded, and the reward's label and amount go only to
            // the manager listener.
            video.dgMaxListener.onUserRewarded()
            DGAdHandler.adManagerListener.onRewardedVideoCompleted(info)
            DGAdHandler.adManagerListener.onUserRewarded(info, DGAdReward(reward.label, reward.amount))
        }

        override fun onAdHidden(ad: MaxAd) {
            // isLoaded stays false here because showAd cleared it.
            video.dgMaxListener.onAdHidden(video)
            DGAdHandler.adManagerListener.onAdHidden(video.createDGAdInfo(ad))
        }

        override fun onAdClicked(ad: MaxAd) {
            video.dgMaxListener.onAdClicked()
            DGAdHandler.adManagerListener.onAdClicked(video.createDGAdInfo(ad))
        }

        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
            DGAdLog.e(TAG, "Max 激励展示失败 unitId:${ad.adUnitId} code:${error.code} message:${error.message}")
            video.dgMaxListener.onAdDisplayFailed(video)
            DGAdHandler.adManagerListener.onAdDisplayFailed(video.createDGAdInfo(ad))
        }
    }
}
