package com.melteno.appsflyer

import android.content.Context
import org.json.JSONObject

/**
 * The AppsFlyer wrapper's API. Order: setEnable(true) (kept), init, a DMA consent call, then a
 * customer user id; start runs once all are there.
 */
interface DGAFListener {
    fun init(context: Context, settings: DGAFSetting)
    fun start(context: Context)
    fun start()
    fun start(context: Context, handler: DGAFStartHandler?)
    fun logEvent(eventName: String, params: JSONObject?)
    fun setEventDataSource(dataSource: DGAFEventDataSource)
    fun logRevenueEvent(eventName: String, revenue: Double, currency: String, params: JSONObject?)
    fun logAdRevenue(revenue: Double, currency: String, platform: String, mediation: String, adType: String, adUnit: String, adNetworkUnitId: String, adToken: String?, extraParams: JSONObject?)
    fun registerEventListener(listener: DGAFEventListener)
    fun unregisterEventListener(listener: DGAFEventListener)
    fun registerConversionDataListener(listener: DGAFConversionListener)
    fun unregisterConversionDataListener(listener: DGAFConversionListener)
    fun consentDMANoGDPR()
    fun consentDMA(dataUsage: Boolean, adsPersonalization: Boolean)
    fun updateUninstallToken(token: String)
    fun isDebug(): Boolean
    fun getDMAConsentStatus(): DMAStatus
    fun setEnable(isEnable: Boolean)
    fun getStatus(): DGAFStatus
    fun setCustomerUserId(userId: String)
    fun getCustomerUserId(): String
    fun isOrganic(): Boolean
    fun getAppsFlyerUID(): String?
    fun getAttributionId(): String?
    fun setAdditionalData(data: JSONObject)
    fun disableRequestServer()
    fun getConversionData(): JSONObject?
    fun logAndOpenStore(appId: String, campaign: String, params: Map<String, String>?)
    fun logCrossPromoteImpression(appId: String, campaign: String, params: Map<String, String>?)
}

/**
 * start's result: (0, "success") or the SDK's error code and message.
 */
typealias DGAFStartHandler = (code: Int, message: String) -> Unit

/**
 * AppsFlyer settings; aFRevenueMediaSources is the media-source whitelist for the official ad
 * revenue call when isEnableAFAdRevenue is not true.
 */
data class DGAFSetting(
    val devKey: String,
    val enableDebug: Boolean,
    val customerUserId: String? = null,
    val isEnableAFAdRevenue: Boolean? = null,
    val aFRevenueMediaSources: List<String>? = null
)

/**
 * Supplies af_revenue and af_currency for every logged event.
 */
interface DGAFEventDataSource {
    fun getTotalRevenue(): Double
    fun getRevenueCurrency(): String
}

interface DGAFConversionListener {
    fun onAFConversionSuccess(data: MutableMap<String, Any?>)
    fun onAFConversionFailure(message: String?)
}

/**
 * beforeAFLogEvent may return values to add to the event.
 */
interface DGAFEventListener {
    fun beforeAFLogEvent(eventName: String, eventValue: Map<String, Any?>): Map<String, Any?>?
    fun afterAFLogEvent(eventName: String, eventValues: Map<String, Any?>)
}

enum class DMAStatus { UnKnown, Yes, No }

enum class DGAFStatus { UnKnown, Enable, Disable }
