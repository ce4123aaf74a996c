/*
 * Wires analytics reporting into app startup: init fires a first-open event, then registers
 * app-lifecycle, billing and game listeners. Finished in-app purchases are turned into revenue and
 * sent to UnityAdjust and UnityAppsFlyer once per order id, using the comma-joined id list that
 * recordOrderId and isRecord keep in UserPrefs. The remaining internal checks send day-based
 * events to UnityAdjust when a token is configured and always hand them to GrowthEvent, which
 * applies its own filter. Login days and the daily-open flag persist in UserPrefs, so each event
 * fires once per new value.
 */
package com.melteno.engage.growth.app

import com.melteno.billing.IUnityPurchase
import com.melteno.billing.IUnitySkuDetails
import com.melteno.billing.UnityBillingError
import com.melteno.billing.UnityIap
import com.melteno.billing.UnityIapCallback
import com.melteno.common.AppContext
import com.melteno.common.DGLog
import com.melteno.common.UserPrefs
import com.melteno.engage.growth.core.GrowthEvent
import com.melteno.unityappsflyer.UnityAppsFlyer
import com.zenbevio.melteno.UnityAdjust
import com.zenbevio.melteno.UnityGame
import com.zenbevio.melteno.UnitySta
import org.json.JSONException
import org.json.JSONObject
import java.math.BigDecimal
import java.util.Locale

object GrowthApp {
    const val TAG = "GrowthSdk-App"
    private const val DAILY_OPEN_KEY = "com.melteno.engage.growth.app.GrowthApp.dailyOpen"
    private const val ORDER_ID_KEY = "com.melteno.engage.growth.app.GrowthApp.orderId"

    /**
     * Has no guard, so each call registers new listener instances and repeats the first-open
     * check.
     */
    fun init() {
        DGLog.i(TAG, "${TAG} version: 2.2.1")
        // 第一次启动调用
        if (UnitySta.isFirstOpen()) {
            UnityAdjust.trackEventByName("app_open1")
            GrowthEvent.logEvent("app_open1", null) // appsflyer event
        }

        // app生命周期回调
        addAppListener()
        // 监听内购
        addBillingListener()
        // 注册游戏监听
        addGameListener()
    }

    private fun addAppListener() {
        AppContext.getInstance().registerAppLifecycleCallbacks(AppListener())
    }

    private fun addGameListener() {
        UnityGame.addListener(GameListener())
    }

    private fun addBillingListener() {
        UnityIap.getInstance().addCallback(object : UnityIapCallback {
            override fun onIapSetupDidFinish(isConnected: Boolean) {}
            override fun onIapQuerySkuDetailDidSucceed(mSkuDetailsList: Array<IUnitySkuDetails>?) {}
            override fun onIapQuerySkuDetailDidFail(error: String?) {}
            override fun onIapPurchaseDidStart(sku: String?, skuDetails: IUnitySkuDetails?) {}
            override fun onIapPurchaseDidFail(sku: String?, skuDetails: IUnitySkuDetails?, error: String?, error1: UnityBillingError?) {}
            override fun onIapPurchaseDidRevoke(mPurchase: IUnityPurchase?) {
                DGLog.i(TAG, "onIapPurchaseDidRevoke: sku=${mPurchase?.sku} orderId=${mPurchase?.orderId}")
            }

            override fun onIapSubscriptionDidUpdate(purchasedList: Array<IUnityPurchase>?) {}
            // Does nothing when details is null, since the price comes from it. Test orders are
            // only logged, and ids that are already recorded are skipped, so a repeated callback
            // does not count revenue twice.
            override fun onIapPurchaseDidFinish(purchase: IUnityPurchase, details: IUnitySkuDetails?) {
                details?.let { skuDetails ->
                    // Includes promotions, multiple purchases and other situations
                    val quantity = purchase.quantity
                    // Dividing micros by one million is exact in BigDecimal; for example, 990000
                    // micros with quantity 2 gives 0.99 × 2 = 1.98.
                    val finalPrice =
                        BigDecimal(skuDetails.priceAmountMicros).divide(BigDecimal(1000000)).toDouble() * quantity
                    if (purchase.isTestOrder) {
                        DGLog.i(
                            TAG,
                            "onIapPurchaseDidFinish:  revenue=$finalPrice ${skuDetails.priceCurrencyCode} orderId=${purchase.orderId} testOrder"
                        )
                        return@let
                    }
                    if (isRecord(purchase.orderId)) {
                        DGLog.i(TAG, "onIapPurchaseDidFinish: orderId ${purchase.orderId} already recorded")
                        return@let
                    }
                    DGLog.i(
                        TAG,
                        "onIapPurchaseDidFinish:  revenue=$finalPrice ${skuDetails.priceCurrencyCode} orderId=${purchase.orderId}"
                    )
                    UnityAdjust.onEventIapRevenue(finalPrice, skuDetails.priceCurrencyCode, purchase.orderId)
                    try {
                        // The JSON extra carries orderId only when it is non-empty; otherwise null
                        // is passed.
                        UnityAppsFlyer.logRevenueEvent("revenue_iap", finalPrice, skuDetails.priceCurrencyCode, purchase.orderId?.takeIf { it.isNotEmpty() }?.let {
                            JSONObject().put("orderId", it).toString()
                        })
                    } catch (e: JSONException) {
                        DGLog.e(TAG, "onIapPurchaseDidFinish: appsflyer revenue_iap json error")
                    }
                    // The id is recorded only after both reports. A null or empty id is never
                    // stored, so such purchases are reported again on every callback.
                    recordOrderId(purchase.orderId)
                }
            }
        })
    }

    /**
     * Sends level_complete as a string. UnityAdjust is skipped when the dr_level token is missing,
     * while the GrowthEvent call still runs.
     */
    internal fun triggerDrLevel(winCounts: Int) {
        val token = UnityAdjust.getEventTokenByName("dr_level")
        val param = JSONObject()
        param.put("level_complete", winCounts.toString())
        if (token.isNullOrEmpty()) {
            DGLog.e(TAG, "dr_level token is null!")
        } else {
            // adjust埋点
            UnityAdjust.trackWithPartnerParameters(token, param)
            DGLog.i(TAG, "Tapjoy DailyReward token:${token} params:${param}")
        }
        // appsflyer埋点 不区分token
        GrowthEvent.logEvent("dr_level", param.toString())
    }

    /**
     * The stored day key is TAG plus login_day. Events fire only when the total-day count rises;
     * for example, stored 3 and current 5 sends login_day5 only, so login_day4 is never sent.
     */
    internal fun checkLoginDay() {
        val curDay = UnitySta.getAppTotalDays()
        val prefsDay = UserPrefs.getIntegerForKey("${TAG}login_day", 0)
        if (curDay > prefsDay) {
            DGLog.i(TAG, "checkLoginDay: from ${prefsDay} to ${curDay}")
            // Saved before sending, so a missing token does not cause the same day to be retried.
            UserPrefs.setIntegerForKey("${TAG}login_day", curDay)
            val token = UnityAdjust.getEventTokenByName("login_day${curDay}")
            if (token.isNullOrEmpty()) {
                DGLog.w(TAG, "login_day${curDay} token is not config!")
            } else {
                UnityAdjust.adjustTrackEvent(token)
            }
            GrowthEvent.logEvent("login_day${curDay}", null)
        }
    }

    /**
     * Reads and writes the flag through the Daily prefs accessors, and sends daily_open only while
     * the flag is false.
     */
    internal fun checkDailyOpen() {
        val isDailyOpen = UserPrefs.getBoolForKeyDaily(DAILY_OPEN_KEY, false)
        if (isDailyOpen) return
        GrowthEvent.logEvent("daily_open", null) // appsflyer event
        UserPrefs.setBoolForKeyDaily(DAILY_OPEN_KEY, true)
    }

    /**
     * Appends to a comma-joined string: starting from "", recording A then B stores ",A,B". A
     * null or empty id is not stored.
     */
    internal fun recordOrderId(orderId: String?) {
        if (orderId.isNullOrEmpty()) return
        val record = String.format(Locale.US, "%s,%s", UserPrefs.getStringForKey(ORDER_ID_KEY, ""), orderId)
        UserPrefs.setStringForKey(ORDER_ID_KEY, record)
    }

    /**
     * True when orderId is one of the stored ids; a null or empty id never is.
     */
    internal fun isRecord(orderId: String?): Boolean {
        if (orderId.isNullOrEmpty()) return false
        val record = UserPrefs.getStringForKey(ORDER_ID_KEY, "")
        return record.split(",").contains(orderId)
    }
}
