/*
 * Wraps one MAX rewarded ad unit as a slot that holds at most one ready ad. load runs guard checks
 * and builds a MaxRewardedAd with its listeners. When an APS unit id is set, it first asks
 * AmazonHelper for a bid and attaches the response or error to the MAX request, then loads MAX. A
 * filled ad becomes `cache`, tagged with a random transaction id. show moves it to `showingCache`
 * until the ad is hidden or fails to display, which report consumption or invalidation to the
 * owner. Every event and revenue callback builds a DGAdInfo from whichever cache matches the ad.
 */
package com.melteno.maxalgo_01.ad

import android.app.Activity
import android.content.Context

import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdResponse
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
import com.melteno.amazonadapter.AmazonHelper
import com.melteno.googlead.common.model.DGAdInfo
import com.melteno.googlead.common.model.DGRouter
import com.melteno.googlead.common.model.DGRouterConstant
import com.melteno.googlead.common.model.DGAdReward
import com.melteno.googlead.common.model.DataTransferStation
import com.melteno.googlead.common.utils.DGAdHandler
import com.melteno.googlead.common.utils.DGAdLog
import com.melteno.maxalgo_01.model.AlgoAdUnit
import com.melteno.maxalgo_01.model.RequestResult

import java.util.UUID

/**
 * Each guard rejection and each load outcome reaches onLoadFinished with adUnit.key. A load still
 * in flight when disable() runs never reports, because the listener returns early once isDisabled
 * is set.
 */
class MaxRewardAdNode(
    private val activity: Activity?,
    override val adUnit: AlgoAdUnit,
    private val onLoadFinished: (slotKey: String, result: RequestResult) -> Unit,
    private val onCacheConsumed: (slotKey: String) -> Unit,
    private val onCacheInvalidated: (slotKey: String, result: RequestResult) -> Unit,
) : AlgoAdNode {
    /**
     * Holds the request object only while a load is in flight. Load success, load failure, a start
     * exception and disable() all clear it.
     */
    private var loadingAd: MaxRewardedAd? = null
    /**
     * The single ready ad that show() and hasCache() can select. It is set only in onAdLoaded.
     */
    private var cache: RewardCache? = null
    /**
     * The ad currently on screen, moved here from `cache` by show(). It is cleared by onAdHidden,
     * onAdDisplayFailed, a showAd exception or disable().
     */
    private var showingCache: RewardCache? = null
    /**
     * Blocks overlapping loads. It is set just before the MAX or APS request starts and reset by
     * either load callback or handleLoadStartException.
     */
    private var isLoading = false
    /**
     * Only load() reads this, so pausing neither cancels an in-flight request nor blocks show().
     */
    private var isPaused = false

    /**
     * Nothing in the class resets this, so disabling is permanent for the node.
     */
    private var isDisabled = false

    override fun load() {
        DGAdLog.d(
            "MaxRewardAdNode",
            "激励节点收到加载入口, slot=${adUnit.key}, maxUnitId=${adUnit.maxUnitId}"
        )
        // All five guards reject with FAILED. A duplicate load while one is in flight therefore
        // gets FAILED for the rejected call, and the original request still reports its own result
        // later.
        if (isDisabled) {
            DGAdLog.d("MaxRewardAdNode", "激励节点已禁用，忽略加载, slot=${adUnit.key}")
            onLoadFinished(adUnit.key, RequestResult.FAILED)
            return
        }
        val targetActivity = activity
        if (targetActivity == null) {
            DGAdLog.e("MaxRewardAdNode", "激励节点缺少 Activity，无法请求, slot=${adUnit.key}")
            onLoadFinished(adUnit.key, RequestResult.FAILED)
            return
        }
        if (DataTransferStation.contextData.isRewardedVideoDisabled) {
            DGAdLog.w("MaxRewardAdNode", "激励节点被全局禁用, slot=${adUnit.key}")
            onLoadFinished(adUnit.key, RequestResult.FAILED)
            return
        }
        if (isLoading) {
            DGAdLog.d("MaxRewardAdNode", "激励节点正在请求中，忽略重复加载, slot=${adUnit.key}")
            onLoadFinished(adUnit.key, RequestResult.FAILED)
            return
        }
        if (isPaused) {
            DGAdLog.d("MaxRewardAdNode", "激励节点已暂停，忽略加载, slot=${adUnit.key}")
            onLoadFinished(adUnit.key, RequestResult.FAILED)
            return
        }
        // If createAd throws, handleLoadStartException reports FAILED even though isLoading was
        // never set.
        val requestAd = try {
            createAd(targetActivity)
        } catch (exception: Exception) {
            handleLoadStartException(exception)
            return
        }
        // These are set before the APS step because its callbacks may arrive later.
        // handleLoadStartException undoes them if loadAd throws.
        loadingAd = requestAd
        isLoading = true
        DGAdHandler.adManagerListener.onAdStartLoad(adUnit.format, "Max")
        loadWithAmazonIfNeeded(requestAd)
    }

    override fun pause() {
        isPaused = true
        DGAdLog.d("MaxRewardAdNode", "激励节点暂停, slot=${adUnit.key}")
    }

    override fun resume() {
        isPaused = false
        DGAdLog.d("MaxRewardAdNode", "激励节点恢复, slot=${adUnit.key}")
    }

    /**
     * Drops all state without calling any callbacks. Later load callbacks are ignored through the
     * isDisabled checks in MyRewardListener. A cached ad leaves the ad cache too.
     */
    override fun disable() {
        isDisabled = true
        isLoading = false
        loadingAd = null
        cache?.let { invalidate(it) }
        cache = null
        showingCache = null
        DGAdLog.d("MaxRewardAdNode", "激励节点禁用, slot=${adUnit.key}")
    }

    /**
     * Pruning first means a query can fire onCacheInvalidated(EXPIRED) as a side effect.
     */
    override fun hasCache(): Boolean {
        removeUnavailableCaches()
        return cache != null
    }

    override fun refreshCacheState() {
        removeUnavailableCaches()
    }

    /**
     * A null or blank transactionId matches whatever ready cache exists. A non-blank one must
     * equal the cached id.
     */
    override fun hasCache(transactionId: String?): Boolean {
        removeUnavailableCaches()
        return selectReadyCache(transactionId) != null
    }

    /**
     * Stays false while an ad is showing, so a refill can only start after onAdHidden or a display
     * failure clears showingCache.
     */
    override fun canRequestMore(): Boolean {
        removeUnavailableCaches()
        return !isDisabled && !isLoading && cache == null && showingCache == null
    }

    /**
     * Falls back to the showing ad so the id stays readable during display, after show() has
     * emptied `cache`.
     */
    override val transactionId: String?
        get() = cache?.transactionId ?: showingCache?.transactionId

    override fun show(
        token: String,
        adPlatform: Long?,
        transactionId: String?,
    ): Boolean {
        DGAdLog.d("MaxRewardAdNode", "激励节点收到展示入口, slot=${adUnit.key}, token=$token, transactionId=${transactionId.orEmpty()}")
        val targetActivity = activity
        if (targetActivity == null) {
            DGAdLog.e("MaxRewardAdNode", "激励节点缺少 Activity，无法展示, slot=${adUnit.key}, token=$token")
            return false
        }
        // Only `cache` is eligible, so an ad already moved to showingCache can't be shown twice.
        val target = selectReadyCache(transactionId)
        if (target == null) {
            DGAdLog.d("MaxRewardAdNode", "激励节点无可展示缓存, slot=${adUnit.key}, transactionId=${transactionId.orEmpty()}")
            return false
        }

        // `cache` is cleared before showAd so that even a throwing show can't leave the ad
        // selectable. The token is stored so later callbacks put it into their DGAdInfo.
        cache = null
        target.token = token
        showingCache = target
        return try {
            target.ad.showAd(targetActivity)
            true
        } catch (exception: Exception) {
            DGAdLog.e("MaxRewardAdNode", "激励节点展示异常, slot=${adUnit.key}, error=${exception.message.orEmpty()}")
            showingCache = null
            onCacheInvalidated(adUnit.key, RequestResult.SHOW_FAILED)
            false
        }
    }

    private fun createAd(activity: Activity): MaxRewardedAd {
        // Each request gets its own listener bound to this exact MaxRewardedAd, so onAdLoaded
        // stores the object that later answers isReady and showAd.
        val requestAd = MaxRewardedAd.getInstance(adUnit.maxUnitId, activity as Context)
        requestAd.setListener(MyRewardListener(this, requestAd))
        requestAd.setRevenueListener(MyRevenueListener(this))
        return requestAd
    }

    private fun loadWithAmazonIfNeeded(requestAd: MaxRewardedAd) {
        // Without an APS unit id the Amazon step is skipped and MAX loads directly.
        if (adUnit.apsUnitId.isNullOrBlank()) {
            loadMaxAd(requestAd)
            return
        }
        try {
            AmazonHelper.loadAmazonRewardAd(adUnit.apsUnitId, object : AmazonHelper.AmazonCallback {
                override fun onFailure(adError: AdError?) {
                    DGAdLog.d(
                        "MaxRewardAdNode",
                        "激励节点 APS 请求失败，继续请求 MAX, slot=${adUnit.key}, error=$adError"
                    )
                    // Success and failure both continue to loadMaxAd. The Amazon result only adds
                    // a local extra parameter to the MAX request.
                    requestAd.setLocalExtraParameter("amazon_ad_error", adError)
                    loadMaxAd(requestAd)
                }

                override fun onSuccess(dtbAdResponse: DTBAdResponse?) {
                    DGAdLog.d("MaxRewardAdNode", "激励节点 APS 请求成功，继续请求 MAX, slot=${adUnit.key}")
                    requestAd.setLocalExtraParameter("amazon_ad_response", dtbAdResponse)
                    loadMaxAd(requestAd)
                }
            })
        } catch (exception: Exception) {
            DGAdLog.e(
                "MaxRewardAdNode",
                "激励节点 APS 请求异常，降级请求 MAX, slot=${adUnit.key}, error=${exception.message.orEmpty()}"
            )
            // Covers a synchronous throw from AmazonHelper. The MAX request still goes out without
            // any Amazon extra.
            loadMaxAd(requestAd)
        }
    }

    private fun loadMaxAd(requestAd: MaxRewardedAd) {
        try {
            requestAd.loadAd()
        } catch (exception: Exception) {
            handleLoadStartException(exception)
        }
    }

    /**
     * Shared by failures in createAd and in loadAd. It reports to the manager listener by
     * maxUnitId and to the owner by slot key.
     */
    private fun handleLoadStartException(exception: Exception) {
        DGAdLog.e("MaxRewardAdNode", "激励节点启动 MAX 请求异常, slot=${adUnit.key}, error=${exception.message.orEmpty()}")
        isLoading = false
        loadingAd = null
        DGAdHandler.adManagerListener.onAdLoadFailed(adUnit.maxUnitId, exception.message.orEmpty())
        onLoadFinished(adUnit.key, RequestResult.FAILED)
    }

    /**
     * Only `cache` is checked. For example, a cached ad whose isReady turned false is cleared,
     * sent to the router as invalid and reported EXPIRED, while showingCache is left alone.
     */
    private fun removeUnavailableCaches() {
        val target = cache
        if (target != null && !target.ad.isReady) {
            cache = null
            invalidate(target)
            DGAdLog.d("MaxRewardAdNode", "激励节点移除不可展示缓存, slot=${adUnit.key}, result=${RequestResult.EXPIRED}, transactionId=${target.transactionId}")
            onCacheInvalidated(adUnit.key, RequestResult.EXPIRED)
        }
    }

    /** Tells the ad cache that this dropped ad can no longer be shown. */
    private fun invalidate(dropped: RewardCache) {
        DGRouter.setValue(DGRouterConstant.AD_CACHE_INVALIDATE_ROUTER, createAdInfo(dropped.maxAd, dropped))
    }

    /**
     * Example: transactionId "t1" while the cache holds "t2" returns null, even if that ad is
     * ready.
     */
    private fun selectReadyCache(transactionId: String?): RewardCache? {
        return if (transactionId.isNullOrBlank()) {
            cache?.takeIf { it.ad.isReady }
        } else {
            cache?.takeIf { it.transactionId == transactionId && it.ad.isReady }
        }
    }

    // The showing cache also matches by ad unit id, since callbacks may deliver a different MaxAd instance.
    private fun cacheFor(maxAd: MaxAd): RewardCache? {
        val current = showingCache
        // The showing ad is checked before the ready one, so a match there wins.
        if (current != null && (current.maxAd == maxAd || current.maxAd.adUnitId == maxAd.adUnitId)) {
            return current
        }
        // The ready cache matches only by MaxAd equality, without the ad unit fallback.
        return cache?.let { if (it.maxAd == maxAd) it else null }
    }

    /**
     * With no matching cache, the info gets an empty token, a null transaction id, revenue 0.0 in
     * "USD" from "Max", and cacheTime 0.
     */
    private fun createAdInfo(
        maxAd: MaxAd,
        cached: RewardCache? = cacheFor(maxAd),
    ): DGAdInfo {
        return MaxAlgo01AdInfoFactory.create(
            adUnit = adUnit,
            maxAd = maxAd,
            token = cached?.token.orEmpty(),
            transactionId = cached?.transactionId,
            revenueValue = cached?.revenueValue ?: 0.0,
            revenueCurrency = cached?.revenueCurrency ?: "USD",
            revenueSource = cached?.revenueSource ?: "Max",
            cacheTime = cached?.cacheTime ?: 0L,
        )
    }

    /**
     * `ad` is the request object used for isReady and showAd. `maxAd` is the loaded ad used to
     * match callbacks and build DGAdInfo.
     */
    private data class RewardCache(
        val ad: MaxRewardedAd,
        val maxAd: MaxAd,
        val transactionId: String,
        val cacheTime: Long,
        var token: String = "",
        var revenueValue: Double = 0.0,
        var revenueCurrency: String = "USD",
        var revenueSource: String = "Max",
    )

    private class MyRevenueListener(private val node: MaxRewardAdNode) : MaxAdRevenueListener {
        override fun onAdRevenuePaid(ad: MaxAd) {
            // The info is built immediately and only the dispatch waits 500 ms on the main thread,
            // so it reflects the cache state at the moment revenue was paid.
            val adInfo = node.createAdInfo(ad)
            DGAdHandler.postInMain({
                DGAdHandler.adRevenueListener.onAdRevenuePaid(adInfo)
            }, 500)
        }
    }

    private class MyRewardListener(
        private val node: MaxRewardAdNode,
        private val requestAd: MaxRewardedAd,
    ) : MaxRewardedAdListener {
        override fun onAdLoaded(ad: MaxAd) {
            // Results that arrive after disable() are dropped, so no cache appears and
            // onLoadFinished is not called.
            if (node.isDisabled) return
            DGAdLog.i(
                "MaxRewardAdNode",
                "激励节点加载成功, slot=${node.adUnit.key}, unitId=${ad.adUnitId}, network=${ad.networkName}"
            )
            node.isLoading = false
            node.loadingAd = null
            val cache = RewardCache(
                ad = requestAd,
                maxAd = ad,
                transactionId = UUID.randomUUID().toString(),
                cacheTime = System.currentTimeMillis(),
            )
            // The cache is stored before onLoadFinished so the owner can see it through hasCache()
            // inside that callback. createAdInfo gets the cache passed in, which yields the new
            // transaction id and cache time.
            node.cache = cache
            val adInfo = node.createAdInfo(ad, cache)
            DGAdHandler.adManagerListener.onAdLoaded(adInfo)
            DGAdHandler.adABTestListener.onABTestCallback(adInfo)
            node.onLoadFinished(node.adUnit.key, RequestResult.FILLED)
        }

        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
            if (node.isDisabled) return
            DGAdLog.e(
                "MaxRewardAdNode",
                "激励节点加载失败, slot=${node.adUnit.key}, unitId=$adUnitId, code=${error.code}, message=${error.message}"
            )
            node.isLoading = false
            node.loadingAd = null
            DGAdHandler.adManagerListener.onAdLoadFailed(adUnitId, error.message)
            node.onLoadFinished(node.adUnit.key, RequestResult.FAILED)
        }

        /**
         * Display, hide, click and reward callbacks are not gated by isDisabled. After disable()
         * they build info with default values, because no cache matches.
         */
        override fun onAdDisplayed(ad: MaxAd) {
            DGAdLog.d(
                "MaxRewardAdNode",
                "激励节点展示, slot=${node.adUnit.key}, unitId=${ad.adUnitId}, network=${ad.networkName}"
            )
            val adInfo = node.createAdInfo(ad)
            DGAdHandler.adManagerListener.onAdDisplayed(adInfo)
            DGAdHandler.adManagerListener.onRewardedVideoStarted(adInfo)
        }

        override fun onAdHidden(ad: MaxAd) {
            DGAdLog.d(
                "MaxRewardAdNode",
                "激励节点关闭, slot=${node.adUnit.key}, unitId=${ad.adUnitId}, network=${ad.networkName}"
            )
            // The info is built before showingCache is cleared so the hidden event still carries
            // the token and transaction id.
            val adInfo = node.createAdInfo(ad)
            // Consumption is reported only when show() had set showingCache, so a repeated hide
            // callback reports nothing.
            val consumed = node.showingCache != null
            node.showingCache = null
            if (consumed) {
                node.onCacheConsumed(node.adUnit.key)
            }
            DGAdHandler.adManagerListener.onAdHidden(adInfo)
        }

        override fun onAdClicked(ad: MaxAd) {
            DGAdLog.d(
                "MaxRewardAdNode",
                "激励节点点击, slot=${node.adUnit.key}, unitId=${ad.adUnitId}, network=${ad.networkName}"
            )
            DGAdHandler.adManagerListener.onAdClicked(node.createAdInfo(ad))
        }

        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
            DGAdLog.e(
                "MaxRewardAdNode",
                "激励节点展示失败, slot=${node.adUnit.key}, unitId=${ad.adUnitId}, code=${error.code}, message=${error.message}"
            )
            // The info is built before clearing for the same reason as in onAdHidden. SHOW_FAILED
            // is reported only if this node was showing an ad.
            val adInfo = node.createAdInfo(ad)
            if (node.showingCache != null) {
                node.onCacheInvalidated(node.adUnit.key, RequestResult.SHOW_FAILED)
            }
            node.showingCache = null
            DGAdHandler.adManagerListener.onAdDisplayFailed(adInfo)
        }

        override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {
            DGAdLog.d(
                "MaxRewardAdNode",
                "激励节点奖励完成, slot=${node.adUnit.key}, unitId=${ad.adUnitId}, network=${ad.networkName}"
            )
            val adInfo = node.createAdInfo(ad)
            DGAdHandler.adManagerListener.onRewardedVideoCompleted(adInfo)
            // The reward's label and amount are passed through unchanged, after the completion
            // event.
            DGAdHandler.adManagerListener.onUserRewarded(adInfo, DGAdReward(reward.label, reward.amount))
        }
    }

    companion object
}
