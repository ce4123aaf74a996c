/*
 * Runs one mediation channel from start to finish. init reads the config, records the blocked
 * channels for each scene, then starts the SDK through ApplovinHelper. On success it builds a
 * placement for rewarded video, interstitial and banner, and starts loading. Each ad type goes
 * into placementMap when its algorithm key is "algo_default", into dynamicPlacementMap when
 * DynamicMaxAlgorithmRegistry knows the key, or gets no placement at all. Loading is gated by
 * flags: it starts once, only after initialization finishes and only while not paused. show uses
 * the dynamic placement when one exists; banner and disable calls reach both maps.
 */
package com.melteno.strategy.max

import android.app.Activity
import com.applovin.sdk.AppLovinSdkConfiguration
import com.melteno.applovinadapter.ApplovinHelper
import com.melteno.googlead.common.fundation.json.SingleResultCallback
import com.melteno.googlead.common.listener.DynamicMaxPlacement
import com.melteno.googlead.common.listener.MediationListener
import com.melteno.googlead.common.model.DGAdMedian
import com.melteno.googlead.common.model.DGAdType
import com.melteno.googlead.common.model.DGRouter
import com.melteno.googlead.common.model.DataTransferStation
import com.melteno.googlead.common.utils.DGAdHandler
import com.melteno.googlead.common.utils.DGAdLog
import com.melteno.googlead.common.utils.fetchBooleanValue
import com.melteno.strategy.dynamicmax.parse.DynamicMaxConfigParse
import com.melteno.strategy.dynamicmax.registry.DynamicMaxAlgorithmRegistry
import com.melteno.strategy.max.placement.DGMaxBannerPlacement
import com.melteno.strategy.max.placement.DGMaxInterstitialPlacement
import com.melteno.strategy.max.placement.DGMaxPlacement
import com.melteno.strategy.max.placement.DGMaxRewardVideoPlacement
import com.melteno.strategy.max.parse.MaxConfigParse
import com.melteno.strategy.max.utils.MaxUtils
import org.json.JSONObject

/**
 * Max 广告助手类
 * 特殊说明：
 * 1. 兼容旧版配置与动态算法两种初始化路径
 * 2. 初始化完成前的 pause 会阻止广告加载，resume 后再继续流程
 */
class MaxHelper : MediationListener {

    private var activity: Activity? = null
    var maxConfigParse: MaxConfigParse? = null
    private var dynamicMaxConfigParse: DynamicMaxConfigParse? = null
    private var maxConfigJson: JSONObject? = null
    private var globalConfigJson: JSONObject? = null
    private var allMediationList: List<String> = emptyList()

    /**
     * Holds placements built on the "algo_default" path, at most one per ad type. It is filled
     * only after the SDK reports success, so every forwarding call before that finds nothing.
     */
    private val placementMap: MutableMap<DGAdType, DGMaxPlacement> by lazy { mutableMapOf() }
    /**
     * Filled by initDynamicPlacement with placements from the registry. Within one initPlacement
     * call, each ad type takes a single branch, so at most one of the two maps receives that type.
     */
    private val dynamicPlacementMap: MutableMap<DGAdType, DynamicMaxPlacement> by lazy { mutableMapOf() }
    /**
     * Holds ad types whose dynamic load was asked for while paused; loadPendingDynamicPlacements
     * drains it on resume. Because it is a set, repeated deferrals of one type collapse into a
     * single load.
     */
    private val pendingDynamicLoadTypes = mutableSetOf<DGAdType>()
    /**
     * Together with isPaused and isLoadStarted this lets loadAdIfAllowed run loadAd at most once:
     * completion sets this flag, pause and resume toggle isPaused, and isLoadStarted latches after
     * the first pass.
     */
    private var isInitializationComplete = false
    private var isPaused = false
    private var isLoadStarted = false

    /**
     * 初始化 Max
     */
    override fun init(
        activity: Activity,
        jsonObject: JSONObject,
        globalConfig: JSONObject,
        allMediation: ArrayList<String>
    ) {
        // The switch is checked before any field is set, so with it on the maps stay empty and
        // every later call does nothing.
        if (fetchBooleanValue("isCloseMaxChannel", false)) {
            return
        }
        DGAdLog.d(TAG, "开始初始化 Max")
        DGAdLog.d("Version", "max version : 4.3.0-griffin_maxAlgo01_android16.1")

        DGAdHandler.adManagerListener.onSdkInitStart("Max")

        this.activity = activity
        maxConfigJson = jsonObject
        globalConfigJson = globalConfig
        this.allMediationList = allMediation

        // Any exception from parsing, the blocker updates or starting the SDK goes to the
        // exception handler instead of propagating, and the helper is left without placements.
        try {
            maxConfigParse = MaxConfigParse(jsonObject, globalConfig, allMediation)
            dynamicMaxConfigParse = DynamicMaxConfigParse(jsonObject, globalConfig, allMediation)
            MaxUtils.maxConfigParse = maxConfigParse
            // Blocked channels for these five scene names are pushed before beforeMaxInit and the
            // SDK start run.
            listOf("init", "fullscreen", "rewardVideo", "banner", "native").forEach { scene ->
                AdapterChannelBlocker.update(scene, maxConfigParse!!.getBlockedChannels(scene))
            }

            MaxChannelInitializer.beforeMaxInit()

            ApplovinHelper.init(
                activity,
                maxConfigParse?.disableAutoRetry ?: false,
                MaxUnitIdCollector.collect(jsonObject, maxConfigParse!!, dynamicMaxConfigParse!!),
                DataTransferStation.settings.applovinAppKey,
                object : SingleResultCallback<AppLovinSdkConfiguration> {
                    override fun onSuccess(result: AppLovinSdkConfiguration) {
                        // afterMaxInit runs only here, after a successful start, pairing with
                        // beforeMaxInit above.
                        MaxChannelInitializer.afterMaxInit(activity, maxConfigParse?.amazonAppId)

                        DGAdLog.d(TAG, "Max 初始化成功")
                        DGAdHandler.adManagerListener.onSdkInitComplete("Max")
                        // Placements must exist before onInitializationComplete. Otherwise the
                        // one-time load would run over empty maps, and the latch would block any
                        // later attempt.
                        initPlacement()
                        onInitializationComplete()
                    }

                    // On failure no placement is built and isInitializationComplete stays false,
                    // so nothing ever loads.
                    override fun onFailure(error: Exception) {
                        DGAdLog.e(TAG, "Max 初始化失败")
                        DGAdHandler.exceptionHandler?.onAdException(error)
                    }
                }
            )
        } catch (e: Exception) {
            DGAdHandler.exceptionHandler?.onAdException(e)
        }
    }

    /**
     * 初始化 Placement
     */
    fun initPlacement() {
        // Banner goes last because initBannerPlacement may call show right after building its
        // placement.
        initRvPlacement()
        initFsPlacement()
        initBannerPlacement()
    }

    /**
     * 初始化激励视频广告Placement
     */
    private fun initRvPlacement() {
        // Checks run in order: the runtime disable flag, the dynamic parser's disable, then the
        // algorithm key.
        if (DataTransferStation.contextData.isRewardedVideoDisabled) {
            DGAdLog.e(TAG, "Max 激励已被手动禁用")
            return
        }
        if (dynamicMaxConfigParse?.isDisable(DGAdType.RewardedVideo) == true) {
            DGAdLog.e(TAG, "Max 激励已被配置禁用")
            return
        }

        // The key is read here from the raw JSON through MaxConfigMode. initDynamicPlacement reads
        // it again from dynamicMaxConfigParse, so when the two differ the dynamic branch returns
        // false and the type gets no placement.
        val algorithmKey = MaxConfigMode.getAlgorithmKey(maxConfigJson, DGAdType.RewardedVideo)
        when {
            // Example: "algo_default" takes the legacy path; a key the registry contains takes the
            // dynamic path; a null or unknown key is only logged.
            algorithmKey == "algo_default" -> {
                if (maxConfigParse?.isDisableRewardVideo() == true) {
                    DGAdLog.e(TAG, "Max 激励已被配置禁用")
                    return
                }

                val sourcesConfig = maxConfigParse?.getRewardedVideoConfig() ?: return
                val currentActivity = activity ?: return
                DGAdLog.d(TAG, "添加激励 placement")
                    placementMap[DGAdType.RewardedVideo] =
                        DGMaxRewardVideoPlacement(currentActivity, sourcesConfig, maxConfigParse!!.isHaveInHouse)
            }

            algorithmKey != null && DynamicMaxAlgorithmRegistry.contains(algorithmKey) -> {
                // The Boolean result is ignored, so a failed creation just leaves no rewarded
                // placement.
                initDynamicPlacement(DGAdType.RewardedVideo)
            }

            else -> {
                logInvalidAlgorithm(DGAdType.RewardedVideo, algorithmKey)
            }
        }
    }

    /**
     * 初始化插屏广告Placement
     */
    private fun initFsPlacement() {
        if (DataTransferStation.contextData.isInterstitialDisabled) {
            DGAdLog.e(TAG, "Max 插屏已被手动禁用")
            return
        }
        if (dynamicMaxConfigParse?.isDisable(DGAdType.Interstitial) == true) {
            DGAdLog.e(TAG, "Max 插屏已被配置禁用")
            return
        }

        // Same three-way choice as the rewarded path, using the interstitial key.
        val algorithmKey = MaxConfigMode.getAlgorithmKey(maxConfigJson, DGAdType.Interstitial)
        when {
            algorithmKey == "algo_default" -> {
                if (maxConfigParse?.isDisableInterstitial() == true) {
                    DGAdLog.e(TAG, "Max 插屏已被配置禁用")
                    return
                }

                val sourcesConfig = maxConfigParse?.getInterstitialConfig() ?: return
                val currentActivity = activity ?: return
                DGAdLog.d(TAG, "添加插屏 placement")
                placementMap[DGAdType.Interstitial] =
                    DGMaxInterstitialPlacement(currentActivity, sourcesConfig, maxConfigParse!!.isHaveInHouse)
            }

            algorithmKey != null && DynamicMaxAlgorithmRegistry.contains(algorithmKey) -> {
                initDynamicPlacement(DGAdType.Interstitial)
            }

            else -> {
                logInvalidAlgorithm(DGAdType.Interstitial, algorithmKey)
            }
        }
    }

    /**
     * Unlike the two paths above, this one continues after a valid branch to restore a banner that
     * is marked visible. The invalid-key branch returns early, so no show happens then.
     */
    private fun initBannerPlacement() {
        if (DataTransferStation.contextData.isBannerDisabled) {
            DGAdLog.e(TAG, "Max banner 已被手动禁用")
            return
        }
        if (dynamicMaxConfigParse?.isDisable(DGAdType.Banner) == true) {
            DGAdLog.e(TAG, "Max banner已被配置禁用")
            return
        }

        val algorithmKey = MaxConfigMode.getAlgorithmKey(maxConfigJson, DGAdType.Banner)
        when {
            algorithmKey == "algo_default" -> {
                // An if/else is used instead of return, so a disabled banner still reaches the
                // visibility check. show then finds no banner placement and does nothing.
                if (maxConfigParse?.isDisableBanner() == true) {
                    DGAdLog.e(TAG, "Max banner已被配置禁用")
                } else {
                    val sourcesConfig = maxConfigParse?.getBannerConfig()
                    val currentActivity = activity
                    if (sourcesConfig != null && currentActivity != null) {
                        DGAdLog.d(TAG, "添加 banner placement")
                        placementMap[DGAdType.Banner] = DGMaxBannerPlacement(currentActivity, sourcesConfig)
                    }
                }
            }

            algorithmKey != null && DynamicMaxAlgorithmRegistry.contains(algorithmKey) -> {
                initDynamicPlacement(DGAdType.Banner)
            }

            else -> {
                logInvalidAlgorithm(DGAdType.Banner, algorithmKey)
                return
            }
        }

        if (DataTransferStation.contextData.isBannerVisible) {
            // A missing token becomes an empty string; platform and transaction id are passed as
            // null.
            show(DataTransferStation.contextData.bannerToken.orEmpty(), null, DGAdType.Banner, null)
        }
    }

    /**
     * Returns true only when a placement was created and stored. A missing activity, parser or key
     * returns false without logging.
     */
    private fun initDynamicPlacement(adType: DGAdType): Boolean {
        val currentActivity = activity ?: return false
        val parser = dynamicMaxConfigParse ?: return false
        val algorithmKey = parser.getAlgorithmKey(adType) ?: return false
        if (!DynamicMaxAlgorithmRegistry.contains(algorithmKey)) {
            DGAdLog.e(TAG, "DynamicMax 未找到算法: $algorithmKey")
            return false
        }

        // Missing configs fall back to empty JSONObjects, so the algorithm never receives null.
        val adTypeConfig = parser.getAdTypeConfig(adType) ?: JSONObject()
        val algorithmConfig = parser.getAlgorithmConfig(adType, algorithmKey) ?: JSONObject()
        val placement = DynamicMaxAlgorithmRegistry.createPlacement(
            algorithmKey,
            currentActivity,
            adType,
            algorithmConfig,
            adTypeConfig,
            globalConfigJson ?: JSONObject(),
            allMediationList
        ) ?: run {
            DGAdLog.e(TAG, "DynamicMax 算法未创建 placement: $algorithmKey ${adType.name}")
            return false
        }

        DGAdLog.d(TAG, "DynamicMax 当前使用算法: adType=${adType.name}, algorithm=$algorithmKey")
        dynamicPlacementMap[adType] = placement
        return true
    }

    private fun logInvalidAlgorithm(adType: DGAdType, algorithmKey: String?) {
        DGAdLog.e(
            TAG,
            "DynamicMax 算法配置无效，已停用该广告类型: adType=${adType.name}, algorithm=${algorithmKey ?: "<blank>"}"
        )
    }

    private fun loadAd() {
        // Legacy placements load at once; dynamic ones go through loadDynamicPlacement, which may
        // defer.
        placementMap.values.forEach { it.loadAd() }
        dynamicPlacementMap.forEach { (adType, placement) ->
            loadDynamicPlacement(adType, placement)
        }
    }

    fun onInitializationComplete() {
        isInitializationComplete = true
        loadAdIfAllowed()
    }

    private fun loadAdIfAllowed(): Boolean {
        // Example: if init completes while paused, this returns false. A later resume clears
        // isPaused, passes here and sets the latch; a second resume returns false and takes the
        // normal resume path.
        if (!isInitializationComplete || isPaused || isLoadStarted) {
            return false
        }

        isLoadStarted = true
        loadAd()
        return true
    }

    private fun loadDynamicPlacement(adType: DGAdType, placement: DynamicMaxPlacement) {
        // With isHaveInHouse set, rewarded and interstitial dynamic loads wait for a router
        // signal; other types fall through and load directly.
        if (maxConfigParse?.isHaveInHouse == true) {
            when (adType) {
                DGAdType.RewardedVideo -> {
                    DGAdLog.d(TAG, "DynamicMax 激励需要等待 InHouse")
                    // The observer removes itself after the first signal, so one signal triggers
                    // one load, which still passes the pause check.
                    DGRouter.addObserver("max_rv_start_router") { _ ->
                        loadDynamicPlacementIfAllowed(adType, placement, "InHouse 启动信号")
                        DGRouter.removeObserver("max_rv_start_router")
                    }
                    return
                }
                DGAdType.Interstitial -> {
                    DGAdLog.d(TAG, "DynamicMax 插屏需要等待 InHouse")
                    DGRouter.addObserver("max_fs_start_router") { _ ->
                        loadDynamicPlacementIfAllowed(adType, placement, "InHouse 启动信号")
                        DGRouter.removeObserver("max_fs_start_router")
                    }
                    return
                }
                else -> {}
            }
        }

        loadDynamicPlacementIfAllowed(adType, placement, "启动请求")
    }

    private fun loadDynamicPlacementIfAllowed(adType: DGAdType, placement: DynamicMaxPlacement, reason: String) {
        if (isPaused) {
            pendingDynamicLoadTypes.add(adType)
            DGAdLog.d(TAG, "DynamicMax 已暂停，延迟加载: adType=${adType.name}, reason=$reason")
            return
        }

        // Removing the type keeps a later resume from loading it a second time.
        pendingDynamicLoadTypes.remove(adType)
        placement.loadAd()
    }

    private fun loadPendingDynamicPlacements() {
        if (pendingDynamicLoadTypes.isEmpty()) {
            return
        }

        // The set is copied and then cleared before looping, so it is empty while the loads run.
        // Types without a stored placement are skipped.
        val adTypes = pendingDynamicLoadTypes.toList()
        pendingDynamicLoadTypes.clear()
        adTypes.forEach { adType ->
            val placement = dynamicPlacementMap[adType] ?: return@forEach
            DGAdLog.d(TAG, "DynamicMax 恢复延迟加载: adType=${adType.name}")
            // isPaused is not checked again here; resume cleared it just before calling this.
            placement.loadAd()
        }
    }

    /**
     * 显示广告
     */
    override fun show(token: String, adPlatform: Long?, adType: DGAdType, transactionId: String?) {
        // The return skips the legacy placement whenever a dynamic one exists for this type.
        dynamicPlacementMap[adType]?.let {
            it.show(token, adPlatform, transactionId)
            return
        }

        placementMap[adType]?.show(token, adPlatform, transactionId)
    }

    /**
     * 设置banner位置
     */
    override fun setBannerPosition(isTop: Boolean) {
        dynamicPlacementMap[DGAdType.Banner]?.setBannerPosition(isTop)
        placementMap[DGAdType.Banner]?.setBannerPosition(isTop)
    }

    override fun pause() {
        isPaused = true
        placementMap.values.forEach { it.pause() }
        dynamicPlacementMap.values.forEach { it.pause() }
    }

    override fun resume() {
        isPaused = false
        // When this call starts the first load, draining and resuming are skipped. The pending set
        // is still empty then, because dynamic loads only begin inside loadAd.
        if (loadAdIfAllowed()) {
            return
        }

        // Deferred dynamic loads run before the placements receive resume().
        loadPendingDynamicPlacements()
        placementMap.values.forEach { it.resume() }
        dynamicPlacementMap.values.forEach { it.resume() }
    }

    /**
     * 禁用对应的广告位
     */
    override fun disableAd(adType: DGAdType) {
        // Both maps are told, unlike show, which uses only one.
        dynamicPlacementMap[adType]?.disableAd()
        placementMap[adType]?.disableAd()
    }

    override fun hideBanner() {
        dynamicPlacementMap[DGAdType.Banner]?.hideBanner()
        placementMap[DGAdType.Banner]?.hideBanner()
    }

    override fun getMediation() = DGAdMedian.Max

    companion object {
        private const val TAG = "MaxHelper"
    }
}
