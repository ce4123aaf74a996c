/*
 * Runs one interstitial ad slot through AppLovin MAX, optionally preceded by an Amazon APS bid,
 * and keeps at most one loaded ad ready to show. load() checks its guards, builds a
 * MaxInterstitialAd with the nested listeners, and the load callback moves a filled ad into cache
 * and reports back through onLoadFinished. show() moves that ad into showingCache, where it stays
 * until the hidden or display-failed callback clears it and reports onCacheConsumed or
 * onCacheInvalidated. The query methods first drop a cached ad that is no longer ready, so calling
 * them can fire onCacheInvalidated with EXPIRED as a side effect.
 */
package com.melteno.maxalgo_01.ad

import android.app.Activity
import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdResponse
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import com.melteno.amazonadapter.AmazonHelper
import com.melteno.googlead.common.model.DGAdInfo
import com.melteno.googlead.common.model.DGRouter
import com.melteno.googlead.common.model.DGRouterConstant
import com.melteno.googlead.common.model.DataTransferStation
import com.melteno.googlead.common.utils.DGAdHandler
import com.melteno.googlead.common.utils.DGAdLog
import com.melteno.maxalgo_01.model.AlgoAdUnit
import com.melteno.maxalgo_01.model.RequestResult
import java.util.UUID

/**
 * The three callbacks always receive adUnit.key as the slot. onLoadFinished carries FAILED for a
 * rejected or failed request and FILLED for a fill, while the other two report what later happened
 * to an ad that had been cached.
 */
class MaxInterstitialAdNode(
    private val activity: Activity?,
    override val adUnit: AlgoAdUnit,
    private val onLoadFinished: (slot: String, result: RequestResult) -> Unit,
    private val onCacheConsumed: (slot: String) -> Unit,
    private val onCacheInvalidated: (slot: String, result: RequestResult) -> Unit
) : AlgoAdNode {

    /**
     * Only load() checks this flag, so a paused node can still show an ad it already holds.
     */
    private var isPaused = false
    private var isDisabled = false
    private var isLoading = false
    /**
     * Holds the loaded ad waiting to be shown. show() clears it before displaying, so one ad is
     * never held here and in showingCache at once.
     */
    private var cache: InterstitialCache? = null
    /**
     * Holds the ad from show() until onAdHidden or onAdDisplayFailed, so the display callbacks can
     * still find its token and transaction ID.
     */
    private var showingCache: InterstitialCache? = null
    /**
     * Set together with isLoading and cleared on every path that sets isLoading back to false.
     */
    private var loadingAd: MaxInterstitialAd? = null

    /**
     * 获取当前节点可用于展示匹配的事务 ID。
     */
    override val transactionId: String?
        get() = cache?.transactionId ?: showingCache?.transactionId

    override fun load() {
        DGAdLog.d(TAG, "插屏节点收到加载入口, slot=${adUnit.key}, maxUnitId=${adUnit.maxUnitId}")
        // The guards run in a fixed order, and each rejection reports FAILED at once so the caller
        // is never left waiting for a result. A second load() while one is in flight is answered
        // with FAILED, and the first request goes on.
        if (isDisabled) {
            DGAdLog.d(TAG, "插屏节点已禁用，忽略加载, slot=${adUnit.key}")
            onLoadFinished(adUnit.key, RequestResult.FAILED)
            return
        }

        val currentActivity = activity
        if (currentActivity == null) {
            DGAdLog.e(TAG, "插屏节点缺少 Activity，无法请求, slot=${adUnit.key}")
            onLoadFinished(adUnit.key, RequestResult.FAILED)
            return
        }

        if (DataTransferStation.contextData.isInterstitialDisabled) {
            DGAdLog.w(TAG, "插屏节点被全局禁用, slot=${adUnit.key}")
            onLoadFinished(adUnit.key, RequestResult.FAILED)
            return
        }

        if (isLoading) {
            DGAdLog.d(TAG, "插屏节点正在请求中，忽略重复加载, slot=${adUnit.key}")
            onLoadFinished(adUnit.key, RequestResult.FAILED)
            return
        }

        if (isPaused) {
            DGAdLog.d(TAG, "插屏节点已暂停，忽略加载, slot=${adUnit.key}")
            onLoadFinished(adUnit.key, RequestResult.FAILED)
            return
        }

        // If construction throws, loadingAd has not yet been assigned, so the failure handler only
        // resets state and reports.
        val requestAd = try {
            createAd(currentActivity)
        } catch (throwable: Exception) {
            handleLoadStartException(throwable)
            return
        }
        loadingAd = requestAd
        isLoading = true
        // The start is reported before any APS bid, so listeners see one start per request whether
        // or not APS runs.
        DGAdHandler.adManagerListener.onAdStartLoad(adUnit.format, "Max")
        loadWithAmazonIfNeeded(requestAd)
    }

    /**
     * Pruning comes first, so an ad that stopped being ready counts as absent and is reported as
     * EXPIRED.
     */
    override fun hasCache(): Boolean {
        removeUnavailableCaches()
        return cache != null
    }

    override fun refreshCacheState() {
        removeUnavailableCaches()
    }

    override fun hasCache(transactionId: String?): Boolean {
        removeUnavailableCaches()
        // A null or blank ID matches any ready cached ad. A non-blank ID must equal the cached
        // ad's own ID.
        return selectReadyCache(transactionId) != null
    }

    /**
     * 判断当前插屏节点是否允许发起下一轮请求。
     */
    override fun canRequestMore(): Boolean {
        removeUnavailableCaches()
        // Example: right after show() succeeds, cache is null but showingCache is set, so this
        // stays false until the ad is hidden or fails to display.
        return !isDisabled && !isLoading && cache == null && showingCache == null
    }

    override fun show(
        token: String,
        adPlatform: Long?,
        transactionId: String?
    ): Boolean {
        DGAdLog.d(
            TAG,
            "插屏节点收到展示入口, slot=${adUnit.key}, token=$token, " +
                "transactionId=${transactionId.orEmpty()}"
        )
        val currentActivity = activity
        if (currentActivity == null) {
            DGAdLog.e(TAG, "插屏节点缺少 Activity，无法展示, slot=${adUnit.key}, token=$token")
            return false
        }

        val localCache = selectReadyCache(transactionId)
        if (localCache == null) {
            DGAdLog.d(
                TAG,
                "插屏节点无可展示缓存, slot=${adUnit.key}, transactionId=${transactionId.orEmpty()}"
            )
            return false
        }

        // The cache is cleared before showAd, so hasCache() is already false while the ad is on
        // screen.
        cache = null
        // The token is stored on the entry so that the display, click, hidden and revenue
        // callbacks build their ad info with it.
        localCache.token = token
        showingCache = localCache
        try {
            localCache.ad.showAd(currentActivity)
            return true
        } catch (throwable: Exception) {
            DGAdLog.e(
                TAG,
                "插屏节点展示异常, slot=${adUnit.key}, error=${throwable.message.orEmpty()}"
            )
            // Once showAd throws, no display callback is expected, so this path clears the showing
            // state and reports SHOW_FAILED itself.
            showingCache = null
            localCache.ad.destroy()
            onCacheInvalidated(adUnit.key, RequestResult.SHOW_FAILED)
            return false
        }
    }

    override fun pause() {
        isPaused = true
        DGAdLog.d(TAG, "插屏节点暂停, slot=${adUnit.key}")
    }

    override fun resume() {
        isPaused = false
        DGAdLog.d(TAG, "插屏节点恢复, slot=${adUnit.key}")
    }

    /**
     * Drops all state without calling onCacheInvalidated or onCacheConsumed. Listeners already
     * attached to the in-flight ad stay bound. A cached ad leaves the ad cache too.
     */
    override fun disable() {
        isDisabled = true
        isLoading = false
        loadingAd = null
        showingCache = null
        cache?.let { invalidate(it) }
        // The ad is invalidated in the ad cache before it is destroyed, because invalidate reads
        // its MaxAd.
        cache?.ad?.destroy()
        cache = null
        DGAdLog.d(TAG, "插屏节点禁用, slot=${adUnit.key}")
    }

    private fun createAd(activity: Activity): MaxInterstitialAd {
        // The listener is bound to this exact ad instance, so its callbacks destroy and report
        // that instance rather than whatever the node holds later.
        return MaxInterstitialAd(adUnit.maxUnitId, activity).apply {
            setListener(MyInterstitialListener(this@MaxInterstitialAdNode, this))
            setRevenueListener(MyRevenueListener(this@MaxInterstitialAdNode))
        }
    }

    private fun loadWithAmazonIfNeeded(requestAd: MaxInterstitialAd) {
        val apsUnitId = adUnit.apsUnitId
        // With an APS unit, both bid success and bid failure go on to the MAX load, passing the
        // response or the error as a local extra parameter. A thrown exception skips the bid
        // entirely.
        if (!apsUnitId.isNullOrBlank()) {
            try {
                AmazonHelper.loadAmazonInterstitialAd(
                    apsUnitId,
                    true,
                    object : AmazonHelper.AmazonCallback {
                        override fun onSuccess(adResponse: DTBAdResponse?) {
                            DGAdLog.d(TAG, "插屏节点 APS 请求成功，继续请求 MAX, slot=${adUnit.key}")
                            requestAd.setLocalExtraParameter(
                                "amazon_ad_response",
                                adResponse
                            )
                            loadMaxAd(requestAd)
                        }

                        override fun onFailure(adError: AdError?) {
                            DGAdLog.d(
                                TAG,
                                "插屏节点 APS 请求失败，继续请求 MAX, slot=${adUnit.key}, " +
                                    "error=$adError"
                            )
                            requestAd.setLocalExtraParameter(
                                "amazon_ad_error",
                                adError
                            )
                            loadMaxAd(requestAd)
                        }
                    }
                )
            } catch (throwable: Exception) {
                DGAdLog.e(
                    TAG,
                    "插屏节点 APS 请求异常，降级请求 MAX, slot=${adUnit.key}, " +
                        "error=${throwable.message.orEmpty()}"
                )
                loadMaxAd(requestAd)
            }
            // Returning here keeps the fallback call below from starting a second MAX load after
            // the APS path.
            return
        }

        loadMaxAd(requestAd)
    }

    private fun loadMaxAd(requestAd: MaxInterstitialAd) {
        try {
            requestAd.loadAd()
        } catch (throwable: Exception) {
            handleLoadStartException(throwable)
        }
    }

    /**
     * Both a failure to build the ad and a failure to start loading end here, reporting the unit's
     * MAX ID and FAILED just as a real load failure would.
     */
    private fun handleLoadStartException(throwable: Exception) {
        DGAdLog.e(
            TAG,
            "插屏节点启动 MAX 请求异常, slot=${adUnit.key}, " +
                "error=${throwable.message.orEmpty()}"
        )
        isLoading = false
        loadingAd?.destroy()
        loadingAd = null
        DGAdHandler.adManagerListener.onAdLoadFailed(
            adUnit.maxUnitId,
            throwable.message.orEmpty()
        )
        onLoadFinished(adUnit.key, RequestResult.FAILED)
    }

    private fun removeUnavailableCaches() {
        val localCache = cache
        // Only the waiting ad is checked here. An ad in showingCache is left alone, because its
        // own callbacks will clear it.
        if (localCache != null && !localCache.ad.isReady) {
            // The field is cleared before the callback, so a listener that queries this node from
            // inside onCacheInvalidated already sees no cache.
            cache = null
            invalidate(localCache)
            localCache.ad.destroy()
            DGAdLog.d(
                TAG,
                "插屏节点移除不可展示缓存, slot=${adUnit.key}, " +
                    "result=${RequestResult.EXPIRED}, transactionId=${localCache.transactionId}"
            )
            onCacheInvalidated(adUnit.key, RequestResult.EXPIRED)
        }
    }

    /** Tells the ad cache that this dropped ad can no longer be shown. */
    private fun invalidate(dropped: InterstitialCache) {
        DGRouter.setValue(DGRouterConstant.AD_CACHE_INVALIDATE_ROUTER, createAdInfo(dropped.maxAd, dropped))
    }

    private fun selectReadyCache(transactionId: String?): InterstitialCache? {
        return if (transactionId.isNullOrBlank()) {
            cache?.takeIf { it.ad.isReady }
        } else {
            cache?.takeIf { it.transactionId == transactionId && it.ad.isReady }
        }
    }

    private fun cacheFor(maxAd: MaxAd): InterstitialCache? {
        // The showing ad also matches on the same adUnitId, so a callback whose MaxAd object is
        // not equal to the stored one still finds it. The waiting ad must be equal to the MaxAd.
        return showingCache?.takeIf { it.maxAd == maxAd || it.maxAd.adUnitId == maxAd.adUnitId }
            ?: cache?.takeIf { it.maxAd == maxAd }
    }

    private fun createAdInfo(
        maxAd: MaxAd,
        localCache: InterstitialCache? = cacheFor(maxAd)
    ): DGAdInfo {
        return MaxAlgo01AdInfoFactory.create(
            adUnit,
            maxAd,
            localCache?.token.orEmpty(),
            localCache?.transactionId,
            localCache?.revenueValue ?: 0.0,
            localCache?.revenueCurrency ?: "USD",
            localCache?.revenueSource ?: "Max",
            localCache?.cacheTime ?: 0L
        )
    }

    companion object {
        private const val TAG = "MaxInterstitialAdNode"
    }

    /**
     * Being a data class, entries compare by every field. The node only compares their maxAd,
     * transactionId and adUnitId values.
     */
    private data class InterstitialCache(
        val ad: MaxInterstitialAd,
        val maxAd: MaxAd,
        val transactionId: String,
        val cacheTime: Long,
        var token: String = "",
        var revenueValue: Double = 0.0,
        var revenueCurrency: String = "USD",
        var revenueSource: String = "Max"
    )

    private class MyInterstitialListener(
        private val node: MaxInterstitialAdNode,
        private val requestAd: MaxInterstitialAd
    ) : MaxAdListener {
        override fun onAdLoaded(maxAd: MaxAd) {
            // A load that finishes after disable() is destroyed without any report, so
            // onLoadFinished is not called for it.
            if (node.isDisabled) {
                requestAd.destroy()
                return
            }
            DGAdLog.i(
                TAG,
                "插屏节点加载成功, slot=${node.adUnit.key}, unitId=${maxAd.adUnitId}, " +
                    "network=${maxAd.networkName}"
            )
            node.isLoading = false
            node.loadingAd = null
            // Each fill gets a fresh random transaction ID, which callers later pass to show() and
            // hasCache() to target this exact ad.
            val cache = InterstitialCache(
                ad = requestAd,
                maxAd = maxAd,
                transactionId = UUID.randomUUID().toString(),
                cacheTime = System.currentTimeMillis()
            )
            node.cache = cache
            // The new entry is passed in directly, so the info carries its transaction ID and
            // cache time. The token is still empty at this point.
            val adInfo = node.createAdInfo(maxAd, cache)
            DGAdHandler.adManagerListener.onAdLoaded(adInfo)
            DGAdHandler.adABTestListener.onABTestCallback(adInfo)
            // The slot owner is told about the fill last, after the global load and A/B test
            // listeners have run.
            node.onLoadFinished(node.adUnit.key, RequestResult.FILLED)
        }

        override fun onAdLoadFailed(adUnitId: String, maxError: MaxError) {
            // The failed ad is destroyed even when the node is disabled, and only the state reset
            // and the reports are skipped.
            requestAd.destroy()
            if (node.isDisabled) {
                return
            }
            DGAdLog.e(
                TAG,
                "插屏节点加载失败, slot=${node.adUnit.key}, unitId=$adUnitId, " +
                    "code=${maxError.code}, message=${maxError.message}"
            )
            node.isLoading = false
            node.loadingAd = null
            DGAdHandler.adManagerListener.onAdLoadFailed(
                adUnitId,
                maxError.message
            )
            node.onLoadFinished(node.adUnit.key, RequestResult.FAILED)
        }

        override fun onAdDisplayed(maxAd: MaxAd) {
            DGAdLog.d(
                TAG,
                "插屏节点展示, slot=${node.adUnit.key}, unitId=${maxAd.adUnitId}, " +
                    "network=${maxAd.networkName}"
            )
            val adInfo = node.createAdInfo(maxAd)
            DGAdHandler.adManagerListener.onAdDisplayed(adInfo)
        }

        override fun onAdHidden(maxAd: MaxAd) {
            DGAdLog.d(
                TAG,
                "插屏节点关闭, slot=${node.adUnit.key}, unitId=${maxAd.adUnitId}, " +
                    "network=${maxAd.networkName}"
            )
            // The info is built before showingCache is cleared, so it still carries the token and
            // transaction ID given to show().
            val adInfo = node.createAdInfo(maxAd)
            // Consumption is reported only when show() started this display. The ad is destroyed
            // either way.
            val consumed = node.showingCache != null
            node.showingCache = null
            requestAd.destroy()
            if (consumed) {
                node.onCacheConsumed(node.adUnit.key)
            }
            DGAdHandler.adManagerListener.onAdHidden(adInfo)
        }

        override fun onAdClicked(maxAd: MaxAd) {
            DGAdLog.d(
                TAG,
                "插屏节点点击, slot=${node.adUnit.key}, unitId=${maxAd.adUnitId}, " +
                    "network=${maxAd.networkName}"
            )
            val adInfo = node.createAdInfo(maxAd)
            DGAdHandler.adManagerListener.onAdClicked(adInfo)
        }

        override fun onAdDisplayFailed(maxAd: MaxAd, maxError: MaxError) {
            DGAdLog.e(
                TAG,
                "插屏节点展示失败, slot=${node.adUnit.key}, unitId=${maxAd.adUnitId}, " +
                    "code=${maxError.code}, message=${maxError.message}"
            )
            val adInfo = node.createAdInfo(maxAd)
            // SHOW_FAILED is reported only for a display that show() started. It is raised before
            // the global display-failed listener runs.
            if (node.showingCache != null) {
                node.onCacheInvalidated(node.adUnit.key, RequestResult.SHOW_FAILED)
            }
            node.showingCache = null
            requestAd.destroy()
            DGAdHandler.adManagerListener.onAdDisplayFailed(adInfo)
        }
    }

    private class MyRevenueListener(
        private val node: MaxInterstitialAdNode
    ) : MaxAdRevenueListener {
        override fun onAdRevenuePaid(maxAd: MaxAd) {
            // The info is built right away, while the showing entry can still be found, and only
            // the delivery to the revenue listener goes through DGAdHandler.postInMain with 500L.
            val adInfo = node.createAdInfo(maxAd)
            DGAdHandler.postInMain({
                DGAdHandler.adRevenueListener.onAdRevenuePaid(adInfo)
            }, 500L)
        }
    }
}
