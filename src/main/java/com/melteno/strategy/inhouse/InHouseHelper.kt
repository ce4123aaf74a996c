/*
 * Runs the in-house ad mediation. On init it parses the placement config, creates a rewarded video
 * and an interstitial placement when enabled, registers itself as the cache database listener, and
 * starts AdMob initialization. Caching on the placements starts once: only after AdMob reports
 * completion and while the app is not paused, which the three flags isInitializationComplete,
 * isPaused and isCacheEnabled enforce. Show requests pick a cached adapter from DGAdCacheDataBase
 * by transactionId; cache insert and remove events are relayed on the main thread to placements of
 * the same ad type. Placement callbacks go straight to the DGAdHandler listeners.
 */
package com.melteno.strategy.inhouse

import android.app.Activity
import android.content.Context
import com.melteno.admobadapter.AdmobHelper
import com.melteno.googlead.common.fundation.json.Callback0
import com.melteno.googlead.common.listener.MediationListener
import com.melteno.googlead.common.model.DGAdInfo
import com.melteno.googlead.common.model.DGAdMedian
import com.melteno.googlead.common.model.DGAdReward
import com.melteno.googlead.common.model.DGAdType
import com.melteno.googlead.common.model.DGPrivacySettings
import com.melteno.googlead.common.model.DGRouter
import com.melteno.googlead.common.model.DataTransferStation
import com.melteno.googlead.common.utils.DGAdHandler
import com.melteno.googlead.common.utils.DGAdLog
import com.melteno.strategy.inhouse.internal.DGAdAdapter
import com.melteno.strategy.inhouse.internal.DGAdCacheDataBase
import com.melteno.strategy.inhouse.listener.DGAdPlacementListener
import com.melteno.strategy.inhouse.placement.DGAdInterstitialPlacement
import com.melteno.strategy.inhouse.placement.DGAdPlacement
import com.melteno.strategy.inhouse.placement.DGAdRewardedVideoPlacement
import com.melteno.strategy.inhouse.util.DGAdConfig
import com.melteno.strategy.inhouse.util.DGAdUtils
import org.json.JSONObject

class InHouseHelper :
    MediationListener,
    DGAdPlacementListener,
    DGAdCacheDataBase.Listener {
    /**
     * Filled by initPlacement, which adds at most one rewarded video and one interstitial
     * placement per call. Read by show, pause, resume, disableAd and the cache callbacks.
     */
    private val placementList: MutableList<DGAdPlacement> = mutableListOf<DGAdPlacement>()

    /**
     * Set in init before initPlacement runs; initPlacement does nothing while this is null.
     */
    private var inHouseConfigParse: InHouseConfigParse? = null

    /** 是否已完成SDK初始化，未完成前不缓存广告 */
    private var isInitializationComplete = false

    /** 是否处于暂停状态，进入后台时不缓存广告 */
    private var isPaused = false

    /** 标识是否已经执行过缓存逻辑，防止重复启用缓存 */
    private var isCacheEnabled = false


    override fun init(
        activity: Activity,
        jsonObject: JSONObject,
        globalConfig: JSONObject,
        allMediation: ArrayList<String>
    ) {
        DGAdLog.d(TAG, "开始初始化 inHouse")
        DGAdLog.d("Version", "inHouse version : 4.2.2-griffin_maxAlgo01_android16.1")
        DGAdHandler.adManagerListener.onSdkInitStart("InHouse")
        val context: Context = activity
        DGAdUtils.setContext(context)
        // Must be assigned before initPlacement, which reads the disable flags and per-type unit
        // ids from it.
        this.inHouseConfigParse = InHouseConfigParse(jsonObject)
        DGAdConfig.getInstance().setPlacementJSON(jsonObject)
        this.initPlacement()
        // From here on, cache inserts and removals are relayed to placements through
        // onCacheDidInsert and onCacheDidRemove.
        DGAdCacheDataBase.getInstance().setListener(this)
        // Caching is deferred to this completion callback. Until it fires,
        // isInitializationComplete stays false and enableCacheIfAllowed refuses to enable caching.
        AdmobHelper.initAdmob(context, DGPrivacySettings.isAgreeGDPR, object : Callback0 {
            public override fun onCallback() {
                DGAdHandler.adManagerListener.onSdkInitComplete("InHouse")
                DGAdLog.d(TAG, "InHouse 初始化成功")
                this@InHouseHelper.onInitializationComplete()
            }
        })
    }

    /** 初始化成功回调，标记初始化状态并按需启用缓存 */
    private fun onInitializationComplete() {
        this.isInitializationComplete = true
        this.enableCacheIfAllowed()
    }

    /**
     * 在满足条件时启用广告缓存
     *
     * @return 是否成功触发缓存
     */
    private fun enableCacheIfAllowed(): Boolean {
        // Example: pause arrives before AdMob completes, so completion sees isPaused and skips
        // caching. The later resume clears isPaused, finds init done, enables caching once and
        // returns true. Any further call returns false because isCacheEnabled stays set.
        if (this.isInitializationComplete && !this.isPaused && !this.isCacheEnabled) {
            for (placement in this.placementList) {
                placement.enableCache(true)
            }
            this.isCacheEnabled = true
            return true
        }
        return false
    }

    private fun initPlacement() {
        val inHouseConfigParse = this.inHouseConfigParse
        if (inHouseConfigParse != null) {
            // Only RewardedVideo and Interstitial get placements. A type disabled in contextData
            // is skipped with no log; a type disabled by the in-house config posts a router value
            // and logs an error instead.
            for (type in DGAdType.entries) {
                if (type == DGAdType.RewardedVideo && !DataTransferStation.contextData
                        .isRewardedVideoDisabled
                ) {
                    if (!inHouseConfigParse.isDisableRewardVideo) {
                        this.placementList.add(
                            DGAdRewardedVideoPlacement(
                                inHouseConfigParse.placements
                                    .get(type) as String?,
                                this
                            )
                        )
                    } else {
                        DGRouter.postValue("max_rv_start_router", null)
                        DGAdLog.e(TAG, "自家聚合激励已被配置禁用")
                    }
                } else if (type == DGAdType.Interstitial && !DataTransferStation.contextData
                        .isInterstitialDisabled
                ) {
                    if (!inHouseConfigParse.isDisableInterstitial) {
                        this.placementList.add(
                            DGAdInterstitialPlacement(
                                inHouseConfigParse.placements
                                    .get(type) as String?,
                                this
                            )
                        )
                    } else {
                        DGAdLog.e(TAG, "自家聚合插屏已被配置禁用")
                        DGRouter.postValue("max_fs_start_router", null)
                    }
                }
            }
        }
    }

    public override fun show(
        token: String,
        adPlatform: Long?,
        adType: DGAdType,
        transactionId: String?
    ) {
        // With no transactionId no cached adapter can be chosen, so display fails at once with
        // only the ad type and token filled in.
        if (transactionId == null) {
            DGAdLog.e(TAG, "transactionId 不可为空, 展示失败")
            DGAdHandler.adManagerListener.onAdDisplayFailed(
                DGAdInfo(
                    null,
                    null,
                    adType,
                    null,
                    null, null, null, null, null,
                    null, null, null,
                    token,
                    null,
                    null, null, null, null, null, null, null,
                    false
                )
            )
            return
        }
        // Each placement of the requested type receives the token. The first cached adapter of
        // that type whose transactionId matches is shown and then removed from the cache, and the
        // removal fires onCacheDidRemove.
        for (placement in this.placementList) {
            if (placement.adtype == adType) {
                placement.token = token
                for (adapter in DGAdCacheDataBase.getInstance().get(adType)) {
                    if (adapter.adInfo.transactionId == transactionId) {
                        placement.showAdapter(adapter)
                        DGAdCacheDataBase.getInstance().remove(adapter)
                        return
                    }
                }
                // Reached when no cached adapter matches. If no placement has this ad type, the
                // loop ends without any failure callback.
                DGAdLog.e(TAG, "transactionId 未找到, 展示失败")
                DGAdHandler.adManagerListener.onAdDisplayFailed(
                    DGAdInfo(
                        null,
                        null,
                        adType,
                        null,
                        null, null, null, null, null,
                        null, null, null,
                        token,
                        null,
                        null, null, null, null, null, null, null,
                        false
                    )
                )
            }
        }
    }

    public override fun hideBanner() {
    }

    public override fun setBannerPosition(isTop: Boolean) {
    }

    /**
     * isPaused is set before the placements pause, so enableCacheIfAllowed cannot start caching
     * while paused.
     */
    public override fun pause() {
        this.isPaused = true
        for (placement in this.placementList) {
            placement.pause()
        }
    }

    public override fun resume() {
        this.isPaused = false
        // If this resume is the call that turns caching on, placements are not also resumed;
        // otherwise each placement resumes.
        if (!this.enableCacheIfAllowed()) {
            for (placement in this.placementList) {
                placement.resume()
            }
        }
    }

    public override fun disableAd(adType: DGAdType) {
        // Matching placements are destroyed but stay in placementList, so show, pause, resume and
        // cache events still reach them.
        val placements = this.placementList.filter { it.adtype == adType }
        for (placement in placements) {
            placement.destroy()
        }
    }

    public override fun getMediation(): DGAdMedian {
        return DGAdMedian.InHouse
    }


    public override fun onAdStartLoad(dgAdType: DGAdType, dgAdMedian: String) {
        DGAdHandler.adManagerListener.onAdStartLoad(dgAdType, dgAdMedian)
    }

    override fun onPlacementDidFailToRefresh(placement: DGAdPlacement, platformId: String) {
    }

    override fun onPlacementRefreshed(placement: DGAdPlacement, platformId: String) {
    }

    override fun onPlacementRevenuePaid(placement: DGAdPlacement, adInfo: DGAdInfo) {
        DGAdHandler.adRevenueListener.onAdRevenuePaid(adInfo)
    }

    override fun onPlacementLoaded(placement: DGAdPlacement, adInfo: DGAdInfo) {
        DGAdHandler.adManagerListener.onAdLoaded(adInfo)
    }

    override fun onPlacementLoadFailed(placement: DGAdPlacement, adInfo: DGAdInfo) {
        // A missing unitId is reported as an empty string together with a fixed "load fail"
        // message.
        val unitId = adInfo.unitId
        DGAdHandler.adManagerListener
            .onAdLoadFailed(if (unitId != null) unitId else "", "load fail")
    }

    override fun onPlacementClicked(placement: DGAdPlacement, adInfo: DGAdInfo) {
        DGAdHandler.adManagerListener.onAdClicked(adInfo)
    }

    override fun onPlacementDisplayed(placement: DGAdPlacement, adInfo: DGAdInfo) {
        DGAdHandler.adManagerListener.onAdDisplayed(adInfo)
    }

    override fun onPlacementHidden(placement: DGAdPlacement, adInfo: DGAdInfo) {
        DGAdHandler.adManagerListener.onAdHidden(adInfo)
    }

    override fun onPlacementDisplayFailed(placement: DGAdPlacement, adInfo: DGAdInfo) {
        DGAdHandler.adManagerListener.onAdDisplayFailed(adInfo)
    }

    override fun onRewardedVideoStarted(placement: DGAdPlacement, adInfo: DGAdInfo) {
        DGAdHandler.adManagerListener.onRewardedVideoStarted(adInfo)
    }

    override fun onRewardedVideoPlayCompleted(placement: DGAdPlacement, adInfo: DGAdInfo) {
        DGAdHandler.adManagerListener.onRewardedVideoCompleted(adInfo)
    }

    override fun onUserRewarded(
        placement: DGAdPlacement,
        adInfo: DGAdInfo,
        reward: DGAdReward
    ) {
        DGAdHandler.adManagerListener.onUserRewarded(adInfo, reward)
    }

    override fun onCacheDidInsert(dataBase: DGAdCacheDataBase, adapter: DGAdAdapter) {
        // Logs the cache state for this ad type after the insert, only when the debugger setting
        // is on.
        if (DataTransferStation.settings.isDebuggerEnabled) {
            val description = DGAdCacheDataBase.getInstance().getDescription(adapter.adType)
            DGAdLog.d(
                "AdTag",
                adapter.adType.toString() + " 新增缓存后:" + description
            )
        }
        // Placement updates are posted to the main thread with zero delay, whichever thread
        // changed the cache.
        DGAdHandler.postInMain(Runnable {
            for (placement in this@InHouseHelper.placementList) {
                if (placement.adtype == adapter.adType) {
                    placement.onAdapterCached(adapter)
                }
            }
        }, 0.toLong())
    }

    override fun onCacheDidRemove(dataBase: DGAdCacheDataBase, adapter: DGAdAdapter) {
        // Same debug-only logging as onCacheDidInsert, taken after the removal.
        if (DataTransferStation.settings.isDebuggerEnabled) {
            val description = DGAdCacheDataBase.getInstance().getDescription(adapter.adType)
            DGAdLog.d("AdTag", adapter.adType.toString() + " 移除缓存后:" + description)
        }
        // Placements of the removed adapter's type are told on the main thread, as with inserts.
        DGAdHandler.postInMain(Runnable {
            for (placement in this@InHouseHelper.placementList) {
                if (placement.adtype == adapter.adType) {
                    placement.onAdapterRemoved(adapter)
                }
            }
        }, 0.toLong())
    }

    companion object {
        private const val TAG = "InHouseHelper"
    }
}
