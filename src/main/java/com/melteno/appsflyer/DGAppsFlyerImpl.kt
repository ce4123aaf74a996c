/*
 * Connects the AppsFlyer SDK to the app's DGAFListener interface and receives the SDK's conversion
 * callbacks. The enable flag, DMA consent, customer user id, SDK conversion data, server
 * attribution data and a retry counter are persisted in UserPrefs, while initialized, isStarted
 * and settings live only in memory. init must succeed before the start, event, consent and user-id
 * calls take effect. start also waits for a recorded consent choice and a stored user id. SDK
 * conversion data is stored, merged with server data and pushed to conversion listeners, and
 * missing server fields trigger a delayed, capped series of server requests.
 */
package com.melteno.appsflyer

import android.content.Context
import android.util.Log
import com.appsflyer.AFAdRevenueData
import com.appsflyer.AppsFlyerConsent
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.appsflyer.MediationNetwork
import com.appsflyer.attribution.AppsFlyerRequestListener
import com.appsflyer.share.CrossPromotionHelper
import com.melteno.appsflyer.api.DGAFRepository
import com.melteno.appsflyer.api.DGAFRequest
import com.melteno.common.AppContext
import com.melteno.common.Event
import com.melteno.common.UserPrefs
import com.melteno.httpclient.DGApiCallback
import com.google.gson.Gson
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class DGAppsFlyerImpl: DGAFListener, AppsFlyerConversionListener {

    companion object {
        const val TAG = "DGAppsFlyer"

        private const val DMA_KEY = "DGAppsFlyer_DMA_ConsentStatus"
        private const val ENABLE_KEY = "DGAppsFlyer_Enable"
        private const val USER_ID = "DGAppsFlyer_user_id"
        private const val CONVERSION_DATA_KEY = "DGAppsFlyer_conversion_data"
        private const val SERVER_DATA_KEY = "DGAppsFlyer_server_data"
        private const val RETRY_COUNT = "DGAppsFlyer_retry_count"
    }

    // 初始化状态
    private var initialized: Boolean = false
    // 是否启动
    private var isStarted: Boolean = false

    /**
     * Set by disableRequestServer; while true, onConversionDataSuccess never schedules the server
     * attribution request.
     */
    private var disableRequest: Boolean = false
    // app 上下文
    private var appContext: Context? = null
    // 设置
    private var settings: DGAFSetting? = null
    // 事件数据
    private var eventDataSource: DGAFEventDataSource? = null
    // 回调
    internal val conversionListeners = Event<DGAFConversionListener>()
    // 事件回调
    internal val eventListeners = Event<DGAFEventListener>()

    // 初始化 AppsFlyer，仅在已启用时生效
    override fun init(context: Context, settings: DGAFSetting) {
        // Runs at most once per instance, and only after setEnable(true) has been persisted; an
        // unknown or disabled status leaves settings and context unset.
        if (!initialized && getStatus() == DGAFStatus.Enable) {
            // initialized and settings must be set before setCustomerUserId runs below, because
            // that method returns early while initialized is false.
            initialized = true
            this.settings = settings
            appContext = context
            val appsFlyer = AppsFlyerLib.getInstance()
            settings.customerUserId?.takeIf { it.isNotEmpty() }?.let {
                setCustomerUserId(it)
            }
            appsFlyer.setDebugLog(settings.enableDebug)
            // Passing this as the conversion listener routes the SDK's attribution callbacks to
            // the overrides further down.
            appsFlyer.init(settings.devKey, this, context)
        }
    }

    // 启动 AppsFlyer
    override fun start(context: Context) {
        this.start(context, null)
    }

    override fun start() {
        this.start(getContext())
    }

    /**
     * Prefers the current activity and falls back to the application-level context from
     * AppContext.
     */
    private fun getContext(): Context {
        val activity = AppContext.getInstance().activity
        return if (activity != null) {
            activity
        } else {
            AppContext.getContext()
        }
    }

    /// 启动 AppsFlyer
    /// - Parameter context: Activity
    /// - Parameter handler: 启动回调
    override fun start(context: Context, handler: DGAFStartHandler?) {
        if (!initialized) {
            if (settings?.enableDebug == true) {
                Log.w(TAG, "AppsFlyer not initialized: skip start")
            }
            return
        }

        if (isStarted) {
            return
        }

        // Start waits until consentDMA or consentDMANoGDPR has stored a choice; either Yes or No
        // lets it continue.
        if (DGAppsFlyer.shared().getDMAConsentStatus() == DMAStatus.UnKnown) {
            return
        }

        // 没有 User Id 不start
        if (DGAppsFlyer.shared().getCustomerUserId().isEmpty()) {
            return
        }

        // The flag is raised before the asynchronous result arrives, so a start that later reports
        // an error is not retried by later calls on this instance.
        isStarted = true
        settings?.let { setting ->
            AppsFlyerLib.getInstance().start(context, setting.devKey, object : AppsFlyerRequestListener {
                override fun onSuccess() {
                    if (setting.enableDebug) {
                        Log.d(TAG, "AppsFlyer start success")
                    }
                    // The handler receives code 0 on success, or the SDK's own code and message on
                    // error.
                    handler?.invoke(0, "success")
                }

                override fun onError(code: Int, message: String) {
                    if (setting.enableDebug) {
                        Log.e(TAG, "AppsFlyer start error: $code $message")
                    }
                    handler?.invoke(code, message)
                }
            })
        }
        Log.d(TAG, "AppsFlyer start with version: 6.18.1.0")
    }

    // 打点事件
    private fun logEvent(eventName: String, params: Map<String, Any?>?) {
        if (!initialized) {
            if (settings?.enableDebug == true) {
                Log.w(TAG, "AppsFlyer not initialized: skip logEvent $eventName $params")
            }
            return
        }

        // Each event gets a fresh random UUID under event_id, which replaces any event_id the
        // caller passed.
        val eventData: Map<String, Any?> = params ?: mapOf()
        val eventValue = eventData.plus( // to Union Map
                mapOf("event_id" to UUID.randomUUID()) // Android 事件新增唯一标识
        )

        settings?.let { setting ->
            appContext?.let { context ->
                val eventValues = mutableMapOf<String, Any?>().also {
                    it.putAll(eventValue)
                }
                // Each before-hook sees the values without other hooks' additions. Any map it
                // returns is merged into the values actually sent and overrides keys of the same
                // name.
                eventListeners.notifyListeners {
                    val data = it.beforeAFLogEvent(eventName, eventValue)
                    if (data != null) {
                        eventValues.putAll(data)
                    }
                }
                AppsFlyerLib.getInstance().logEvent(context, eventName, eventValues,
                    object : AppsFlyerRequestListener {
                        override fun onSuccess() {
                            if (setting.enableDebug) {
                                Log.d(TAG, "logEvent success: $eventName $eventValues")
                            }
                        }

                        override fun onError(code: Int, message: String) {
                            if (setting.enableDebug) {
                                Log.e(TAG, "logEvent error: $eventName $code $message")
                            }
                        }
                    })

                // After-hooks receive the final map, including hook additions, without waiting for
                // the request listener's success or error.
                eventListeners.notifyListeners {
                    it.afterAFLogEvent(eventName, eventValues)
                }
            }
        }

        if (settings != null && settings!!.enableDebug) {
            Log.d(TAG, "logEvent: $eventName $eventValue")
        }
    }

    override fun logEvent(eventName: String, params: JSONObject?) {
        // If a data source is set, its total revenue and currency overwrite any af_revenue or
        // af_currency from params, e.g. params {af_revenue: 1} with a total of 5.2 sends 5.2.
        val eventValue = toMap(params).toMutableMap()
        eventDataSource?.apply {
            eventValue["af_revenue"] = this.getTotalRevenue()
            eventValue["af_currency"] = this.getRevenueCurrency()
        }
        logEvent(eventName, eventValue)
    }

    override fun setEventDataSource(dataSource: DGAFEventDataSource) {
        eventDataSource = dataSource
    }

    private fun logRevenueEvent(eventName: String, revenue: Double, currency: String, params: Map<String, Any?>?) {
        val eventValue: MutableMap<String, Any?> = if (params != null) {
            params.toMutableMap()
        } else {
            mutableMapOf()
        }
        // The explicit revenue and currency overwrite any values under the same keys in params.
        eventValue["af_revenue"] = revenue
        eventValue["af_currency"] = currency
        logEvent(eventName, eventValue)
    }

    override fun logRevenueEvent(eventName: String, revenue: Double, currency: String, params: JSONObject?) {
        logRevenueEvent(eventName, revenue, currency, toMap(params))
    }

    // 打点广告事件，补充操作平台维度数据
    // 这里只有在关闭了公版ad的时候才走白名单和过滤
    override fun logAdRevenue(revenue: Double, currency: String, platform: String, mediation: String, adType: String, adUnit: String, adNetworkUnitId: String, adToken: String?, extraParams: JSONObject?) {
        if (!initialized) {
            if (settings?.enableDebug == true) {
                Log.w(TAG, "AppsFlyer not initialized: skip logAdRevenue $revenue $currency $platform $mediation")
            }
            return
        }

        val additionalParameters = mutableMapOf<String, Any?>().also {
            it["ad_type"] = adType
            it["ad_unit"] = adUnit
            it["ad_network_unit_id"] = adNetworkUnitId
            if (adToken != null) {
                // placement holds the scene id parsed from adToken; see getSceneId.
                it["placement"] = getSceneId(adToken) // adToken provide
            }
            if (extraParams != null) { // 其他参数添加自定义参数
                it.putAll(toMap(extraParams))
            }
        }

        // When official ad revenue is off or there are no settings, the mediation name and network
        // fields are added as plain parameters of the custom af_iaa_revenue event.
        if (settings == null || settings!!.isEnableAFAdRevenue != true) {
            additionalParameters["median_name"] = mediation
            additionalParameters["af_adrev_network_name"] = platform
            additionalParameters["af_adrev_mediated_network_name"] = toMediationType(mediation)
        }

        if (settings != null && settings!!.isEnableAFAdRevenue == true) {
            // When official ad revenue is on, only the SDK's logAdRevenue call is made: no
            // af_iaa_revenue event is sent and the media-source filter is not applied.
            logOfficialAdRevenue(revenue, currency, platform, mediation, additionalParameters, null)
            return
        }

        // Otherwise the custom event is always sent. The official ad revenue call is added only
        // when the stored media_source matches an entry of aFRevenueMediaSources, and an empty
        // whitelist never matches.
        logRevenueEvent("af_iaa_revenue", revenue, currency, additionalParameters)
        val conversionData = getConversionData()
        val source: String? = conversionData?.optString("media_source")
        val whiteList: List<String> = settings?.aFRevenueMediaSources ?: listOf()
        val filter: Boolean = isAFRevenueMediaSourceMatched(whiteList, source)

        if (filter) {
            logOfficialAdRevenue(revenue, currency, platform, mediation, additionalParameters, source)
        }
    }

    // 事件回调 注册
    override fun registerEventListener(listener: DGAFEventListener) {
        eventListeners.addListener(listener)
    }

    // 事件回调 注销
    override fun unregisterEventListener(listener: DGAFEventListener) {
        eventListeners.removeListener(listener)
    }

    override fun registerConversionDataListener(listener: DGAFConversionListener) {
        conversionListeners.addListener(listener)
    }

    override fun unregisterConversionDataListener(listener: DGAFConversionListener) {
        conversionListeners.removeListener(listener)
    }

    override fun consentDMANoGDPR() {
        if (!initialized) {
            if (settings?.enableDebug == true) {
                Log.w(TAG, "AppsFlyer not initialized: skip consentDMANoGDPR")
            }
            return
        }
        // Records that the user is not subject to GDPR and leaves the consent flags null. The
        // stored false makes getDMAConsentStatus return No, which still lets start proceed.
        AppsFlyerLib.getInstance().setConsentData(
            AppsFlyerConsent(false, null, null, null))
        UserPrefs.setBoolForKey(DMA_KEY, false)
    }

    // dataUsage 数据使用(留存、转化数据等信息)
    // adsPersonalization 广告个性化
    override fun consentDMA(dataUsage: Boolean, adsPersonalization: Boolean) {
        if (!initialized) {
            if (settings?.enableDebug == true) {
                Log.w(TAG, "AppsFlyer not initialized: skip consentDMA dataUsage=$dataUsage adsPersonalization=$adsPersonalization")
            }
            return
        }
        // Marks the user as subject to GDPR, with the given data-usage and personalization choices
        // and ad storage granted; the stored true yields DMAStatus.Yes.
        AppsFlyerLib.getInstance().setConsentData(
            AppsFlyerConsent(true, dataUsage, adsPersonalization, true)
        )
        UserPrefs.setBoolForKey(DMA_KEY, true)
    }
    // 更新卸载追踪 token
    override fun updateUninstallToken(token: String) {
        if (!initialized) {
            if (settings?.enableDebug == true) {
                Log.w(TAG, "AppsFlyer not initialized: updateUninstallToken token=$token")
            }
            return
        }

        appContext?.let { context ->
            AppsFlyerLib.getInstance().updateServerUninstallToken(context, token)
        }
    }

    override fun isDebug(): Boolean {
        return settings?.enableDebug == true
    }

    // 目前欧盟用户已被 Consent 同意的状态
    override fun getDMAConsentStatus(): DMAStatus {
        // 是否注册过
        if (UserPrefs.contains(DMA_KEY)) {
            // Yes and No record which consent method ran, that is, whether the user falls under
            // GDPR, not what the user allowed.
            return when (UserPrefs.getBoolForKey(DMA_KEY, false)) {
                true -> DMAStatus.Yes
                false -> DMAStatus.No
            }
        }

        return DMAStatus.UnKnown
    }

    override fun setEnable(isEnable: Boolean) {
        UserPrefs.setBoolForKey(ENABLE_KEY, isEnable)
    }

    override fun getStatus(): DGAFStatus {
        if (UserPrefs.contains(ENABLE_KEY)) {
            // UnKnown until setEnable stores a value; init treats both UnKnown and Disable as off.
            return when (UserPrefs.getBoolForKey(ENABLE_KEY, false)) {
                true -> DGAFStatus.Enable
                false -> DGAFStatus.Disable
            }
        }

        return DGAFStatus.UnKnown
    }

    // User Id 更新
    override fun setCustomerUserId(userId: String) {
        if (!initialized) {
            if (settings?.enableDebug == true) {
                Log.w(TAG, "AppsFlyer not initialized: setCustomerUserId =$userId")
            }
            return
        }
        // The id is persisted before it reaches the SDK. getCustomerUserId reads this stored copy,
        // and start requires it to be non-empty.
        UserPrefs.setStringForKey(USER_ID, userId)
        AppsFlyerLib.getInstance().setCustomerUserId(userId)
    }

    // User Id
    override fun getCustomerUserId(): String {
        return UserPrefs.getStringForKey(USER_ID, "").orEmpty()
    }

    // 是否自然量
    override fun isOrganic(): Boolean {
        // Debug settings force a non-organic result whatever the stored data says.
        if (settings != null && settings!!.enableDebug) {
            return false
        }

        getConversionData()?.let {
            val afStatus = it.optString("af_status")
            // Only the exact af_status value Non-organic counts as paid; a missing or empty
            // af_status, or no conversion data at all, means organic.
            if (afStatus.isNotEmpty()) {
                return afStatus != "Non-organic"
            }
        }
        return true
    }

    private fun getSdkConversionData(): JSONObject? {
        // With nothing stored, the default {} parses to an empty object rather than null.
        // Malformed JSON returns null, or is rethrown in debug mode.
        UserPrefs.getStringForKey(CONVERSION_DATA_KEY, "{}")?.let { json ->
            try {
                return JSONObject(json)
            } catch (e: JSONException) {
                if (DGAppsFlyer.shared().isDebug()) {
                    throw e
                }
            }
        }
        return null
    }

    private fun getServerConversionData(): JSONObject? {
        // Same parsing rules as the SDK data. An empty object here lacks media_source, which makes
        // onConversionDataSuccess request server data.
        UserPrefs.getStringForKey(SERVER_DATA_KEY, "{}")?.let { json ->
            try {
                return JSONObject(json)
            } catch (e: JSONException) {
                if (DGAppsFlyer.shared().isDebug()) {
                    throw e
                }
            }
        }
        return null
    }

    private fun updateConversionData(installData: Map<String, Any?>) {
        // Each callback overwrites the previous snapshot entirely rather than merging with it.
        UserPrefs.setStringForKey(CONVERSION_DATA_KEY, Gson().toJson(installData))
    }

    internal fun setServerData(serverData: Map<String, Any?>) {
        UserPrefs.setStringForKey(SERVER_DATA_KEY, Gson().toJson(serverData))
    }

    override fun getAppsFlyerUID(): String? {
        appContext?.let { context ->
            return AppsFlyerLib.getInstance().getAppsFlyerUID(context)
        }
        return null
    }

    override fun getAttributionId(): String? {
        appContext?.let { context ->
            return AppsFlyerLib.getInstance().getAttributionId(context)
        }
        return null
    }

    override fun setAdditionalData(data: JSONObject) {
        // Unlike the other guarded calls, this one returns before init without a debug warning.
        if (!initialized) return
        val field = toMap(data)
        AppsFlyerLib.getInstance().setAdditionalData(field)
        if (settings != null && settings!!.enableDebug) {
            Log.d(TAG, "setAdditionalData: $field")
        }
    }

    override fun onConversionDataSuccess(installData: MutableMap<String, Any>?) {
        if (settings != null && settings!!.enableDebug) {
            Log.d(TAG, "onConversionDataSuccess: $installData")
        }

        if (installData != null) {
            updateConversionData(installData)
        }

        conversionListeners.notifyListeners {
            // Listeners receive the merged SDK and server data, not the raw installData.
            it.onAFConversionSuccess(mergeData())
        }

        // 服务端归因数据缺少 media_source 或 campaign 时请求服务端
        val serverConversionData = getServerConversionData()
        if (!disableRequest && serverConversionData != null) {
            if (!serverConversionData.has("media_source") || !serverConversionData.has("campaign")) {
                // The counter persists across launches with a default of 1, and values above 3 are
                // ignored, so after three failed attempts later launches stop requesting.
                val retryCount = UserPrefs.getIntegerForKey(RETRY_COUNT, 1)
                requestRetryDGAFServerAttr(retryCount, true)
            }
        }
    }

    override fun onConversionDataFail(message: String?) {
        if (settings != null && settings!!.enableDebug) {
            Log.e(TAG, "onConversionDataFail: $message")
        }

        conversionListeners.notifyListeners {
            it.onAFConversionFailure(message)
        }
    }

    // App-open (deep link) attribution is not used; it is only logged.
    override fun onAppOpenAttribution(attributionData: MutableMap<String, String>?) {
        if (settings != null && settings!!.enableDebug) {
            Log.d(TAG, "onAppOpenAttribution: $attributionData")
        }
    }

    override fun onAttributionFailure(message: String?) {
        if (settings != null && settings!!.enableDebug) {
            Log.e(TAG, "onAttributionFailure: $message")
        }
    }

    override fun disableRequestServer() {
        disableRequest = true
    }

    override fun getConversionData(): JSONObject? {
        // A merged map that cannot become a JSONObject returns null, or the error is rethrown in
        // debug mode.
        mergeData().let {
            try {
                return JSONObject(it)
            } catch (e: JSONException) {
                if (DGAppsFlyer.shared().isDebug()) {
                    throw e
                }
            }
        }
        return null
    }

    override fun logAndOpenStore(appId: String, campaign: String, params: Map<String, String>?) {
        CrossPromotionHelper.logAndOpenStore(AppContext.getContext(), appId, campaign, params)
    }

    override fun logCrossPromoteImpression(appId: String, campaign: String, params: Map<String, String>?) {
        CrossPromotionHelper.logCrossPromoteImpression(AppContext.getContext(), appId, campaign, params)
    }

    private fun toMediationType(mediation: String): MediationNetwork {
        val mediationCmp = mediation.lowercase()

        // Checks run in this order, so a name containing both admob and max, such as AdMob-MAX,
        // maps to GOOGLE_ADMOB; unmatched names map to CUSTOM_MEDIATION.
        if (mediationCmp.contains("admob")) {
            return MediationNetwork.GOOGLE_ADMOB
        }

        if (mediationCmp.contains("tradplus")) {
            return MediationNetwork.TRADPLUS
        }

        if (mediationCmp.contains("max")) {
            return MediationNetwork.APPLOVIN_MAX
        }

        return MediationNetwork.CUSTOM_MEDIATION
    }

    private fun logOfficialAdRevenue(revenue: Double, currency: String, platform: String, mediation: String, additionalParameters: Map<String, Any?>, mediaSource: String?) {
        AppsFlyerLib.getInstance().logAdRevenue(
            AFAdRevenueData(platform, toMediationType(mediation), currency,revenue),
            additionalParameters
        )

        if (settings != null && settings!!.enableDebug) {
            if (mediaSource != null && mediaSource.isNotBlank()) {
                Log.d(TAG, "logAdRevenue whitelist: $platform $mediation $revenue $currency mediaSource=$mediaSource $additionalParameters")
            } else {
                Log.d(TAG, "logAdRevenue: $platform $mediation $revenue $currency $additionalParameters")
            }
        }
    }

    private fun getSceneId(adToken: String): String {
        var sceneId = adToken

        // 支持 JSON 格式： {"id": "LOGIN"}
        if (adToken.length > 2 && adToken.trim().startsWith('{')) {
            sceneId = runCatching { // JSON 的格式使用 id 作为 Callback
                val json = JSONObject(adToken)
                json.getString("id")
            }.getOrDefault(adToken)
        }

        return sceneId
    }

    internal fun requestRetryDGAFServerAttr(retryCount: Int, isFirstRequest: Boolean) {
        // Only attempts 1 to 3 are scheduled; any other count ends the retry chain.
        if (retryCount < 1 || retryCount > 3) return

        // Each attempt uses its own Timer thread, cancelled inside the task so that the thread
        // ends after its single run.
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                timer.cancel()
                requestDGAFServerAttr(retryCount)
            }
        }, if (isFirstRequest) 10000L else 60000L) //第一次等待 10秒，之后 1min
    }

    private fun requestDGAFServerAttr(retryCount: Int) {
        val request = DGAFRequest(
            AppContext.getContext().packageName,
            getCustomerUserId()
        )
        val callback = object : DGApiCallback<Map<String, Any?>> {
            override fun onSuccess(data: Map<String, Any?>?) {
                // A successful response replaces the stored server data, which mergeData then lays
                // over the SDK data; the retry counter is left unchanged.
                if (data != null) {
                    setServerData(data)
                }
            }

            override fun onFailure(code: Int, message: String?) {
                // Each failure advances the persisted counter and schedules the next attempt 60
                // seconds later, e.g. a failed attempt 2 stores 3 and retries, while a failed
                // attempt 3 stores 4 and the chain stops.
                val nextCount = retryCount + 1
                UserPrefs.setIntegerForKey(RETRY_COUNT, nextCount)
                requestRetryDGAFServerAttr(nextCount, false)
            }
        }
        DGAFRepository.getAttrParams(request, callback)
    }

    internal fun mergeData(): MutableMap<String, Any?> {
        val sdkData = toMap(getSdkConversionData())
        val serviceData = toMap(getServerConversionData())

        // Server keys win on collisions, e.g. SDK media_source a and server media_source b merge
        // to b; keys present in only one source are kept.
        return (sdkData + serviceData).toMutableMap()
    }

    internal fun toMap(jsonObject: JSONObject?): Map<String, Any?> {
        // LinkedHashMap keeps the JSON key order. Nested objects and arrays become maps and lists
        // recursively, and a null input yields an empty map.
        val map: MutableMap<String, Any?> = LinkedHashMap()
        try {
            jsonObject?.keys()?.forEach { key ->
                var value = jsonObject[key]
                when (value) {
                    is JSONObject -> {
                        value = toMap(value)
                    }
                    is JSONArray -> {
                        value = toList(value)
                    }
                }
                map[key] = value
            }
        } catch (t: JSONException) {
            if (isDebug()) {
                throw t
            }
        }
        return map
    }

    private fun toList(jsonArray: JSONArray?): List<Any> {
        val list = mutableListOf<Any>()
        try {
            for (index in 0 until (jsonArray?.length() ?: 0)) {
                var value: Any = jsonArray?.get(index) ?: continue
                when (value) {
                    is JSONObject -> {
                        value = toMap(value)
                    }
                    is JSONArray -> {
                        value = toList(value)
                    }
                }
                list.add(value)
            }
        } catch (t: JSONException) {
            if (isDebug()) {
                throw t
            }
        }
        return list
    }
}

/**
 * For example the whitelist [Facebook Ads] matches " facebook ads " after trimming and a
 * case-insensitive comparison; a null, blank or unlisted source, or an empty whitelist, returns
 * false.
 */
fun isAFRevenueMediaSourceMatched(mediaSources: List<String>, userMediaSource: String?): Boolean {
    if (mediaSources.isEmpty()) {
        return false
    }
    val source = userMediaSource?.trim() ?: return false
    if (source.isEmpty()) {
        return false
    }
    return mediaSources.any { it.equals(source, ignoreCase = true) }
}
