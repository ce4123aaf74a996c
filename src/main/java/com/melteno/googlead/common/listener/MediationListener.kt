/*
 * Contract each mediation implements. It covers init with its own config, the global config and
 * all mediation names, and showing by token, type and optional platform value. It also covers
 * banner position and hiding, pause, resume and per-type disabling.
 */
package com.melteno.googlead.common.listener

import android.app.Activity
import com.melteno.googlead.common.model.DGAdMedian
import com.melteno.googlead.common.model.DGAdType
import org.json.JSONObject

/**
 * A mediation that MediationManager loads by name ("x_Max" -> com.melteno.strategy.max.MaxHelper).
 */
interface MediationListener {
    fun init(activity: Activity, jsonObject: JSONObject, globalConfig: JSONObject, allMediation: ArrayList<String>)
    fun show(token: String, adPlatform: Long?, adType: DGAdType, transactionId: String?)
    fun setBannerPosition(isTop: Boolean)
    fun pause()
    fun resume()
    fun disableAd(adType: DGAdType)
    fun hideBanner()
    fun getMediation(): DGAdMedian
}
