/*
 * Wraps one AppLovin MAX interstitial unit as a BaseStrategy and reports its lifecycle as DGAdInfo
 * records to the DGMaxListener and to the global DGAdHandler listeners. Control runs from load to
 * an optional delay, then createLoad, an optional Amazon bid, and the gated loadAd, ending in
 * MyMaxAdListener's load, show and failure callbacks. Those callbacks write shared fields
 * (isLoading, isLoaded, maxAd, transId, cacheTime and the revenue fields), and createDGAdInfo
 * reads them later. For AdMob and Google Ad Manager fills, a paid-event listener overwrites the
 * revenue. Until it does, createDGAdInfo falls back to the per-placement price map.
 */
package com.melteno.strategy.max.strategy

import android.app.Activity
import android.util.ArrayMap

import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdResponse
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import com.melteno.admobadapter.AdmobHelper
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
import com.melteno.googlead.common.utils.DebugDataStatistic
import com.melteno.googlead.common.utils.DebugStartData
import com.melteno.googlead.common.utils.lowerContains
import com.melteno.googlead.event.requestcache.DGAdRequestCacheTracker
import com.melteno.googleadmanageradapter.GoogleAdManagerHelper
import com.melteno.strategy.max.placement.DGMaxListener
import com.melteno.strategy.max.utils.MaxUtils
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.OnPaidEventListener

import java.util.UUID

/**
 * startDelayTime is in seconds. admobPlatformPriceMap maps an AdMob network placement id to a
 * price that createDGAdInfo uses when no paid-event revenue has arrived.
 */
class DGMaxInterstitial(
    private val activity: Activity,
    private val unitId: String,
    private val amazonUnitId: String?,
    private val isVideoFormat: Boolean,
    private val startDelayTime: Int,
    private val admobPlatformPriceMap: ArrayMap<String, Double>,
    private val dgMaxListener: DGMaxListener,
) : BaseStrategy<MaxInterstitialAd>() {

    companion object {
        private const val TAG = "DGMaxInterstitial"
    }

    /**
     * Created on the first createLoad and reused for every later load.
     */
    private var interstitialAd: MaxInterstitialAd? = null

    /**
     * Set just before the MAX load starts and cleared in both onAdLoaded and onAdLoadFailed, so
     * loadAd cannot start a second request while one is in flight.
     */
    private var isLoading = false
    /**
     * True only from onAdLoaded until showAd. disableAd relies on it to invalidate only an ad that
     * is loaded but not yet shown.
     */
    private var isLoaded = false
    /**
     * Reset to 0.0 on each successful load. The paid event then sets it to valueMicros / 1000.0,
     * so 2500 micros gives 2.5.
     */
    private var revenueValue = 0.0
    private var isAdmobAd = false
    /**
     * Token from the latest showAd call, carried into every DGAdInfo built afterwards.
     */
    private var token = ""
    private var isFirstLoad = true
    public var maxAd: MaxAd? = null
        private set
    private var revenueCurrency = "USD"
    private var revenueSource = "Max"
    /**
     * Time of the last successful load, passed into each DGAdInfo.
     */
    private var cacheTime = 0L
    private val debugStartData by lazy { DebugStartData() }
    /**
     * A new random id per loaded ad, so the load, display, click, hide and revenue records of one
     * ad share it.
     */
    var transId = ""
        private set

    override fun load(isFirstLoad: Boolean) {
        if (isFirstLoad) {
            delayLoad()
        } else {
            createLoad()
        }
    }

    /**
     * 首次加载
     */
    private fun delayLoad() {
        DGAdLog.d(TAG, "Max 插屏首次加载, 延迟 $startDelayTime 秒")
        // Converts seconds to milliseconds for the main-thread post, so 3 becomes 3000 ms.
        DGAdHandler.postInMain(Runnable { createLoad() }, startDelayTime * 1000L)
        isFirstLoad = false
    }

    private fun createLoad() {
        DGAdLog.d(TAG, "Max 插屏开始请求 ${unitId}")
        // The Amazon bid only runs on the branch that creates the ad object, so later reloads go
        // straight to MAX without a new Amazon request.
        if (interstitialAd != null) {
            // 已创建, 直接load
            loadAd()
        } else {
            interstitialAd = MaxInterstitialAd(unitId, activity)
            interstitialAd?.setListener(MyMaxAdListener(this))
            interstitialAd?.setRevenueListener(MyMaxAdRevenueListener(this))
            if (amazonUnitId.isNullOrEmpty()) {
                loadAd()
            } else {
                try {
                    // Success or failure, the Amazon result is attached under its own local extra
                    // key before loadAd, so MAX receives either the bid response or the error.
                    AmazonHelper.loadAmazonInterstitialAd(amazonUnitId!!, isVideoFormat, object : AmazonHelper.AmazonCallback {
                        override fun onFailure(adError: AdError?) {
                            interstitialAd?.setLocalExtraParameter("amazon_ad_error", adError)
                            loadAd()
                        }

                        override fun onSuccess(dtbAdResponse: DTBAdResponse?) {
                            interstitialAd?.setLocalExtraParameter("amazon_ad_response", dtbAdResponse)
                            loadAd()
                        }
                    })
                } catch (e: Exception) {
                    // If the Amazon helper throws, the MAX load still proceeds without Amazon
                    // data.
                    loadAd()
                }
            }
        }
    }

    /**
     * The checks return in this order: disabled, already loading, already ready, paused. A load
     * skipped while paused is retried by resume.
     */
    private fun loadAd() {
        if (interstitialAd != null) {
            if (DataTransferStation.contextData.isInterstitialDisabled) {
                DGAdLog.w(TAG, "Max 插屏 isDisable")
                return
            }
            if (isLoading) {
                DGAdLog.w(TAG, "Max 插屏 isLoading")
                return
            }
            if (interstitialAd!!.isReady) {
                DGAdLog.w(TAG, "Max 插屏 isReady")
                return
            }

            if (isPause) {
                DGAdLog.w(TAG, "Max 插屏 Pause")
                return
            }

            // Starts the debug record that setDebugRequest completes when the load succeeds or
            // fails.
            debugStartData.time = System.currentTimeMillis()
            DGAdLog.d(TAG, "Max 插屏 loadAd ...")
            DGAdHandler.adManagerListener.onAdStartLoad(DGAdType.Interstitial, "Max")

            // Every request opened here is closed by the success or fail call in the listener.
            DGAdRequestCacheTracker.onRequestStartWithKey(DGAdType.Interstitial, unitId, "max")
            isLoading = true
            interstitialAd?.loadAd()
        }
    }

    fun hasCache(): Boolean {
        return if (interstitialAd != null && interstitialAd!!.isReady) {
            true
        } else {
            DGAdLog.e(TAG, "Max 插屏广告未准备好或者已经过期")
            false
        }
    }

    /**
     * Returns false when nothing is ready. The token is stored before showing so the display,
     * click and hide records carry it. Clearing isLoaded stops disableAd from invalidating an ad
     * that is being shown.
     */
    override fun showAd(token: String, adPlatform: Long?): Boolean {
        if (!hasCache()) {
            return false
        }
        this.token = token
        isLoaded = false
        interstitialAd?.showAd(activity)
        return true
    }

    override fun pause() {
        DGAdLog.d(TAG, "Max 插屏暂停")
        isPause = true
    }

    /**
     * Clears the pause flag and then retries the load that loadAd refused while paused.
     */
    override fun resume() {
        DGAdLog.d(TAG, "Max 插屏恢复")
        isPause = false
        loadAd()
    }

    /** Disabled, the loaded ad is shown no more: it leaves the ad cache. */
    override fun disableAd() {
        super.disableAd()
        // Publishes a cache-invalidation record only when an ad is loaded and not yet shown.
        maxAd?.takeIf { isLoaded }?.let { DGRouter.setValue(DGRouterConstant.AD_CACHE_INVALIDATE_ROUTER, createDGAdInfo(it)) }
    }

    /**
     * If no paid revenue has been recorded and the platform is AdMob, the configured placement
     * price replaces the values. For example, a price of 1.5 gives ecpm 1.5 and revenue 0.0015.
     * isLog is true only on the revenue-paid path.
     */
    fun createDGAdInfo(maxAd: MaxAd, isLog: Boolean = false): DGAdInfo {
        val dGAdInfo = MaxUtils.createAdInfo(maxAd, token, DGAdType.Interstitial, transId, revenueValue, revenueCurrency, revenueSource, cacheTime)
        if (revenueValue <= 0 && DGAdPlatform.Admob == dGAdInfo.platform) {
            //没拿到真实的收益，取toB配置的数据
            val networkPlacement = maxAd.networkPlacement
            val price = getPrice(networkPlacement)
            if (price > 0) {
                dGAdInfo.ecpm = price
                dGAdInfo.revenue = price * 0.001
                if (isLog) DGAdLog.e(TAG, "admob 插屏获取不到真实收入!")
            }
        }
        return dGAdInfo
    }

    /**
     * An unknown placement yields 0.0, and createDGAdInfo then keeps the MAX-derived values.
     */
    private fun getPrice(placementId: String): Double {
        val price = admobPlatformPriceMap[placementId]
        return price ?: 0.0
    }

    /**
     * 记录 Admob / GoogleAdManager 回传的真实收益
     */
    private class MyAdmobPaidEventListener(private val maxAdListener: MyMaxAdListener) : OnPaidEventListener {
        /**
         * Reaches the outer strategy through the MAX listener. isAdmobAd, set in trySetPaidEvent,
         * decides which source name is recorded.
         */
        override fun onPaidEvent(adValue: AdValue) {
            val dgMaxInterstitial = maxAdListener.dgMaxInterstitial
            dgMaxInterstitial.revenueValue = adValue.valueMicros / 1000.0
            dgMaxInterstitial.revenueCurrency = adValue.currencyCode
            if (dgMaxInterstitial.isAdmobAd) {
                dgMaxInterstitial.revenueSource = "Admob"
                DGAdLog.d(TAG, "Max 插屏 Admob 真实价格 ${dgMaxInterstitial.revenueValue}")
            } else {
                dgMaxInterstitial.revenueSource = "GoogleAdManager"
                DGAdLog.d(TAG, "Max 插屏 GoogleAdManager 真实价格 ${dgMaxInterstitial.revenueValue}")
            }
        }

    }


    private class MyMaxAdListener(val dgMaxInterstitial: DGMaxInterstitial) : MaxAdListener {
        override fun onAdLoaded(ad: MaxAd) {
            DGAdLog.d(TAG, "Max 插屏加载成功: unitId:${ad.adUnitId} networkName:${ad.networkName}")
            // State is updated before createDGAdInfo so the new transId, cacheTime and reset
            // revenue appear in the load record.
            dgMaxInterstitial.isLoaded = true
            dgMaxInterstitial.isLoading = false
            dgMaxInterstitial.maxAd = ad
            // Resets the failure counter that onAdLoadFailed increments.
            dgMaxInterstitial.retryAttempt = 0
            // Must run before createDGAdInfo: it zeroes the revenue from the previous ad, so this
            // record falls back to the configured price until a paid event arrives.
            trySetPaidEvent(ad)
            dgMaxInterstitial.cacheTime = System.currentTimeMillis()
            dgMaxInterstitial.transId = UUID.randomUUID().toString()
            //成功
            val dgAdInfo = dgMaxInterstitial.createDGAdInfo(ad)
            DGAdRequestCacheTracker.onRequestSuccessWithKey(DGAdType.Interstitial, dgMaxInterstitial.unitId, "max")
            setDebugRequest(true, dgAdInfo)
            dgMaxInterstitial.dgMaxListener.onAdLoaded(dgAdInfo, dgMaxInterstitial)
            DebugDataStatistic.addInterLoaded(dgAdInfo)
            DGAdHandler.adManagerListener.onAdLoaded(dgAdInfo)
            DGAdHandler.adABTestListener.onABTestCallback(dgAdInfo)
        }

        private fun trySetPaidEvent(ad: MaxAd) {
            dgMaxInterstitial.revenueValue = 0.0
            dgMaxInterstitial.revenueCurrency = "USD"
            // The two network checks are independent. For AdMob or AdSense fills, it hooks the
            // underlying AdMob interstitial's paid event, if the helper finds one.
            if (ad.networkName.lowerContains("admob") || ad.networkName.lowerContains("adsense")) {
                DGAdLog.d(TAG, "Max 插屏价格 ${ad.revenue * 1000}")
                val interstitialAd = AdmobHelper.getInterstitialAd(ad)
                dgMaxInterstitial.isAdmobAd = true
                interstitialAd?.onPaidEventListener = MyAdmobPaidEventListener(this)
            }
            // For Ad Manager fills, it hooks the Google Ad Manager interstitial the same way and
            // marks the source as not AdMob.
            if (ad.networkName.lowerContains("ad manager")) {
                DGAdLog.d(TAG, "Max 插屏价格 ${ad.revenue * 1000}")

                val gamAdapter = GoogleAdManagerHelper.getGamMAXAdapter(ad)
                val interstitialAd = GoogleAdManagerHelper.getInterstitialAd(gamAdapter)
                dgMaxInterstitial.isAdmobAd = false
                interstitialAd?.onPaidEventListener = MyAdmobPaidEventListener(this)
            }
        }

        override fun onAdDisplayed(ad: MaxAd) {
            DGAdLog.d(TAG, "Max 插屏展示 unitId:${ad.adUnitId} networkName:${ad.networkName}")
            dgMaxInterstitial.dgMaxListener.onAdDisplayed()
            // The record is built at display time, so it carries the token stored by showAd.
            DGAdHandler.adManagerListener.onAdDisplayed(dgMaxInterstitial.createDGAdInfo(ad))
        }

        override fun onAdHidden(ad: MaxAd) {
            DGAdLog.d(TAG, "Max 插屏关闭 unitId:${ad.adUnitId} networkName:${ad.networkName}")
            dgMaxInterstitial.dgMaxListener.onAdHidden(dgMaxInterstitial)
            DGAdHandler.adManagerListener.onAdHidden(dgMaxInterstitial.createDGAdInfo(ad))
        }

        override fun onAdClicked(ad: MaxAd) {
            DGAdLog.d(TAG, "Max 插屏点击 unitId:${ad.adUnitId} networkName:${ad.networkName}")
            dgMaxInterstitial.dgMaxListener.onAdClicked()
            DGAdHandler.adManagerListener.onAdClicked(dgMaxInterstitial.createDGAdInfo(ad))
        }

        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
            DGAdLog.e(TAG, "Max 插屏加载失败 message:${adUnitId} code:${error.code} networkName:${error.message}")
            dgMaxInterstitial.apply {
                // Counts consecutive failures until the next success resets it. Both flags are
                // cleared so a later loadAd is not blocked.
                retryAttempt++
                isLoading = false
                isLoaded = false
            }
            DGAdRequestCacheTracker.onRequestFailWithKey(DGAdType.Interstitial, dgMaxInterstitial.unitId, "max")
            DGAdHandler.adABTestListener.onABTestCallback(
                MaxUtils.createABTestAdInfo(dgMaxInterstitial.token,
                    error.waterfall?.testName ?: "",
                    dgMaxInterstitial.unitId,
                    DGAdType.Interstitial))
            setDebugRequest(false, null)
            dgMaxInterstitial.dgMaxListener.onAdLoadFailed(dgMaxInterstitial)
            DGAdHandler.adManagerListener.onAdLoadFailed(dgMaxInterstitial.unitId, error.message)
        }

        /**
         * On failure the unit, platform and mediation fields are null, because no DGAdInfo exists.
         */
        private fun setDebugRequest(isSuccess: Boolean, dgAdInfo: DGAdInfo?) {
            dgMaxInterstitial.debugStartData.success = isSuccess
            dgMaxInterstitial.debugStartData.unitId = dgAdInfo?.unitId
            dgMaxInterstitial.debugStartData.platform = dgAdInfo?.platform
            dgMaxInterstitial.debugStartData.mediation = dgAdInfo?.adMedian
            DebugDataStatistic.addInterRequest(dgMaxInterstitial.debugStartData)
        }

        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
            DGAdLog.e(TAG, "Max 插屏展示失败 unitId:${ad.adUnitId} code:${error.code} message:${error.message} price:${ad.revenue * 1000}")
            // Forwards the strategy itself so the owner can act on this instance after a failed
            // show.
            dgMaxInterstitial.dgMaxListener.onAdDisplayFailed(dgMaxInterstitial)
            DGAdHandler.adManagerListener.onAdDisplayFailed(dgMaxInterstitial.createDGAdInfo(ad))
        }
    }

    private class MyMaxAdRevenueListener(private val dgMaxInterstitial: DGMaxInterstitial) : MaxAdRevenueListener {
        override fun onAdRevenuePaid(ad: MaxAd) {
            // Posts the revenue report to the main thread after 500 ms. Its record is built with
            // isLog set, so a missing real AdMob revenue is logged.
            DGAdHandler.postInMain({ DGAdHandler.adRevenueListener.onAdRevenuePaid(dgMaxInterstitial.createDGAdInfo(ad, true)) }, 500)
        }
    }

}
