/*
 * Drives the ad stack from one Activity. init sets up network state, memory and TA, then requests
 * the remote config asynchronously, with a country-specific local file as the fallback. On
 * success, the config (or a debug override) is parsed and pushed to DGAdRemoteConfig and the event
 * modules. A MediationManager is created only once the network is up, the app isn't paused and the
 * Activity is still alive. Network callbacks and resume retry that creation, so whichever comes
 * last starts mediation. After that, every ad call is forwarded to the manager; before it exists,
 * queries answer false or 0 and commands do nothing.
 */
package com.melteno.griffin

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.text.TextUtils
import com.melteno.googlead.common.fundation.json.DGAdNetwork
import com.melteno.googlead.common.fundation.json.DGAdNetworkListener
import com.melteno.googlead.common.fundation.json.NewDGAdJson
import com.melteno.googlead.common.model.DGAdManager
import com.melteno.googlead.common.model.DGAdRemoteConfig
import com.melteno.googlead.common.model.DGAdSettings
import com.melteno.googlead.common.model.DGAdType
import com.melteno.googlead.common.model.DataTransferStation
import com.melteno.googlead.common.utils.AppMemoryInfo
import com.melteno.googlead.common.utils.DGAdLog
import com.melteno.googlead.common.utils.DebugDataStatistic
import com.melteno.googlead.common.utils.fetchBooleanValue
import com.melteno.googlead.common.utils.fetchStringValue
import com.melteno.googlead.event.core.DGAdEventModule
import com.melteno.googlead.event.ta.DGAdTAHelper
import com.melteno.griffin.parse.GlobalConfigParse
import org.json.JSONObject
import java.lang.ref.WeakReference
import java.util.Locale

/**
 * 聚合管理器，是框架管理拓展的整体入口
 */
internal class GriffinTactic : DGAdManager(), DGAdNetworkListener {

    companion object {
        private const val TAG = "GriffinTactic"
    }

    /**
     * Held weakly so this manager does not keep the Activity alive; once it is cleared, the
     * request body drops package, mediation can't start and resume treats the network as down.
     */
    private var activity: WeakReference<Activity>? = null
    /**
     * Stays null until the config parses, and startMediationIfAllowed needs it before it can
     * create mediation.
     */
    private var globalConfigParse: GlobalConfigParse? = null
    /**
     * Created at most once by startMediationIfAllowed and never replaced; while null, every
     * forwarding call is a no-op or returns a default.
     */
    private var mediationManager: MediationManager? = null
    /**
     * The true default holds only until initNetwork queries the real state; after that, resume and
     * network callbacks keep it current.
     */
    private var isNetworkConnected = true

    /**
     * Order matters: memory must be filled before getRequestBody reads settings.memory, and
     * network state must be known before the config callback calls startMediationIfAllowed.
     */
    override fun init(activity: Activity) {
        this.activity = WeakReference(activity)

        // 输出一个版本号
        DGAdLog.d("Version", "griffin version: 4.3.0-griffin_maxAlgo01_android16.1")

        // 初始化网络监听
        initNetwork(activity)

        // 初始化性能相关
        initPerformance(activity)

        // 初始化 TA sdk
        DGAdTAHelper.init(activity)

        // 启动請求配置
        NewDGAdJson(activity).apply {
            dgAdJsonListener = object : NewDGAdJson.DGAdJsonListener {
                override fun onSuccess(result: String) {
                    DGAdLog.d(TAG, "👍👍👍 配置获取成功 👍👍👍")

                    // 读取 Debug 的配置信息
                    val debugConfig = fetchStringValue("debug_griffin_max_global_config", "")
                    // A non-empty debug_griffin_max_global_config value fully replaces the fetched
                    // result, for both statistics and parsing.
                    val config = if (debugConfig.isEmpty()) {
                        logJSON("当前配置：$result")
                        result
                    } else {
                        logJSON("当前 Debug 配置：$debugConfig")
                        debugConfig
                    }

                    // 开始数据统计
                    DebugDataStatistic.setAdConfig(config)
                    // Statistics start only when isStartDebugStatistic is true, but the config is
                    // recorded either way.
                    if (fetchBooleanValue("isStartDebugStatistic", false)) {
                        DebugDataStatistic.start(activity)
                    }

                    // If GlobalConfigParse throws, globalConfigParse keeps its old value (null on
                    // first success) and mediation isn't started here. A throw later in the block
                    // leaves the parse set, so a later resume or network callback can still start
                    // mediation.
                    try {
                        globalConfigParse = GlobalConfigParse(JSONObject(config))

                        // The ad event switches come with the config, so TA events start now
                        DGAdRemoteConfig.getInstance().update(globalConfigParse?.getGlobalConfig())
                        DGAdTAHelper.init(activity)
                        DGAdEventModule.install(activity)
                        // Starts only if network and pause state allow; otherwise resume or the
                        // next connected callback does it.
                        startMediationIfAllowed()
                    } catch (error: Exception) {
                        DGAdLog.e(TAG, "创建配置管理器异常 : ${error.message}")
                    }
                }
            }
        }.asyncRequestConfig(
            activity,
            getAdUrl(), // 配置链接
            getRequestBody(DataTransferStation.settings), // 打星的信息
            getDefaultConfig(DataTransferStation.settings), // 默认数据的文件名
            String.format(GriffinConfig.DEFAULT_LOCAL_AD_CONFIG, "all"), // 本地文件
            DataTransferStation.settings.countryCode
        )
    }

    /**
     * 获取配置链接
     */
    private fun getAdUrl(): String {
        // DataTransferStation.isUseTestUrl picks the test endpoint over production.
        return if (DataTransferStation.isUseTestUrl) {
            GriffinConfig.AD_CONFIG_TEST_URL
        } else {
            GriffinConfig.AD_CONFIG_URL
        }
    }

    /**
     * 获取进行配置请求的打星数据
     *
     * @param dgAdSettings 基础数据
     */
    private fun getRequestBody(dgAdSettings: DGAdSettings): JSONObject {
        // Each field is added only when set: empty strings, negative install hours and zero memory
        // are left out of the body.
        val json = JSONObject()
        activity?.get()?.also {
            json.put("package", it.packageName)
        }
        if (!TextUtils.isEmpty(dgAdSettings.insId)) {
            json.put("insid", dgAdSettings.insId)
        }
        if (dgAdSettings.installHours >= 0) {
            // Hours become fractional days, e.g. 36 hours → 1.5.
            json.put("installDays", dgAdSettings.installHours / 24f)
        }
        if (!TextUtils.isEmpty(dgAdSettings.channelSource)) {
            json.put("channelSource", dgAdSettings.channelSource)
        }
        if (dgAdSettings.memory != 0.0) {
            json.put("memory", dgAdSettings.memory)
        }
        if (!TextUtils.isEmpty(dgAdSettings.countryCode)) {
            // Locale.ROOT keeps the result independent of the device locale, e.g. "US" → "us".
            val lowerCaseCountryCode = dgAdSettings.countryCode.lowercase(Locale.ROOT)
            json.put("country", lowerCaseCountryCode)
        }
        return json
    }

    /**
     * 默认配置文件名：优先取 debug_country_config，没有再取小写的 countryCode
     *
     * @param dgAdSettings 基础数据
     */
    private fun getDefaultConfig(dgAdSettings: DGAdSettings): String {
        // With no debug value and countryCode "US" the result is "ad_config/ad_config_us.txt"; a
        // debug value such as "br" is used as is, without lowercasing.
        val debugCountryConfig = fetchStringValue("debug_country_config", "")
        return if (!TextUtils.isEmpty(debugCountryConfig)) {
            String.format(GriffinConfig.DEFAULT_LOCAL_AD_CONFIG, debugCountryConfig)
        } else {
            String.format(GriffinConfig.DEFAULT_LOCAL_AD_CONFIG, dgAdSettings.countryCode.lowercase(Locale.ROOT))
        }
    }

    /**
     * 初始化性能相关
     *
     * @param activity 上下文
     */
    private fun initPerformance(activity: Activity) {
        // Memory is filled only when it is unset. Bytes are divided by 1024² and then by 1000,
        // e.g. 4294967296 bytes → 4096 → 4.096.
        if (DataTransferStation.settings.memory == 0.0) {
            DataTransferStation.settings.memory = AppMemoryInfo.getTotalMemory(activity).toFloat() / (1024.0 * 1024.0) / 1000
        }
    }

    private fun logJSON(result: String) {
        // Logs in 4000-character chunks, e.g. 9500 characters print as 0–4000, 4000–8000 and
        // 8000–9500, with the last branch clamping to the string end.
        var currentPos = 0
        while (currentPos < result.length) {
            val endPos = currentPos + 4000
            if (endPos < result.length) {
                val substring = result.substring(currentPos, endPos)
                DGAdLog.d(TAG, substring)
            } else {
                val substring = result.substring(currentPos, result.length)
                DGAdLog.d(TAG, substring)
            }
            currentPos = endPos
        }
    }

    /**
     * 初始化
     *
     * @param activity 上下文
     */
    private fun initNetwork(activity: Activity) {
        val dgAdNetwork = DGAdNetwork.getInstance(activity)
        // State is read before registering the listener, so startMediationIfAllowed has a value
        // even if no callback arrives.
        isNetworkConnected = queryCurrentNetworkConnected(activity)
        dgAdNetwork?.registerListener(this)
        dgAdNetwork?.startMonitoring()
    }

    override fun pause() {
        mediationManager?.pause()
    }

    override fun resume() {
        // Re-queries the system now; with no network, or with the Activity cleared, helpers are
        // paused instead of resumed.
        if (updateCurrentNetworkConnected().not()) {
            DGAdLog.d(TAG, "网络未连接，忽略广告恢复")
            mediationManager?.pause()
            return
        }
        // A manager created here is fresh, so its resume is skipped. False means it already
        // existed or can't start yet, and then resume goes to the existing one, if any.
        if (startMediationIfAllowed()) {
            return
        }
        mediationManager?.resume()
    }

    override fun setBannerPosition(isTop: Boolean) {
        mediationManager?.setBannerPosition(isTop)
    }

    override fun disableAd(adType: DGAdType) {
        mediationManager?.disableAd(adType)
    }

    override fun hideBanner() {
        mediationManager?.hideBanner()
    }

    override fun isAdReady(adType: DGAdType, adGrade: Long?, adPlatform: Long?): Boolean {
        // Before mediation exists, no ad is ready and the count is 0.
        return mediationManager?.isAdReady(adType, adGrade, adPlatform) ?: false
    }

    override fun countAd(adType: DGAdType, adGrade: Long?, adPlatform: Long?): Int {
        return mediationManager?.countAd(adType, adGrade, adPlatform) ?: 0
    }

    override fun showAd(token: String, adType: DGAdType, adPlatform: Long?) {
        // MediationManager.showAd takes adPlatform before adType.
        mediationManager?.showAd(token, adPlatform, adType)
    }

    override fun onNetworkStatusDidChange(networkInfo: NetworkInfo?) {
        // A null NetworkInfo counts as disconnected.
        val isConnected = networkInfo?.isConnected == true
        isNetworkConnected = isConnected
        if (isConnected) {
            // On reconnect nothing resumes while the app is paused; otherwise mediation is created
            // or, if it already exists, resumed.
            if (!DataTransferStation.contextData.isPaused && !startMediationIfAllowed()) {
                mediationManager?.resume()
            }
            return
        }
        // On disconnect, all helpers are paused through pause().
        pause()
    }

    private fun startMediationIfAllowed(): Boolean {
        // Returns true only when this call created the manager. Each guard below defers creation
        // without error, and a later call retries.
        if (mediationManager != null) {
            return false
        }
        if (!isNetworkConnected) {
            DGAdLog.d(TAG, "网络未连接，延迟初始化广告聚合")
            return false
        }
        if (DataTransferStation.contextData.isPaused) {
            DGAdLog.d(TAG, "应用已暂停，延迟初始化广告聚合")
            return false
        }
        val activity = activity?.get() ?: return false
        val parse = globalConfigParse ?: return false
        // A failing constructor leaves mediationManager null, so the next call retries.
        try {
            mediationManager = MediationManager(activity, parse)
            return true
        } catch (error: Exception) {
            DGAdLog.e(TAG, "创建聚合管理器异常 : ${error.message}")
            return false
        }
    }

    /**
     * 更新下当前网络模型
     */
    private fun updateCurrentNetworkConnected(): Boolean {
        val currentActivity = activity?.get()
        // A cleared Activity counts as disconnected.
        val isConnected = currentActivity != null && queryCurrentNetworkConnected(currentActivity)
        isNetworkConnected = isConnected
        return isConnected
    }

    /**
     * 查询当前网络是否连接
     */
    private fun queryCurrentNetworkConnected(activity: Activity): Boolean {
        try {
            // A missing service, no active network or a network that isn't connected all give
            // false.
            val connectivityManager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            connectivityManager?.activeNetworkInfo?.also {
                if (it.isConnected) {
                    return true
                }
            }
            return false
        } catch (error: SecurityException) {
            DGAdLog.e(TAG, "查询网络状态异常 : ${error.message}")
            return false
        }
    }
}
