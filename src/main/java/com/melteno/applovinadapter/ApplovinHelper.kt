package com.melteno.applovinadapter

import android.app.Activity
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.applovin.sdk.AppLovinSdkInitializationConfiguration
import com.melteno.googlead.common.fundation.json.SingleResultCallback
import com.melteno.googlead.common.utils.DGAdLog

object ApplovinHelper {
    private const val TAG = "ApplovinHelper"

    /**
     * Starts the AppLovin SDK for the given ad units; the callback gets the SDK configuration, or
     * the exception when the SDK refuses to start (e.g. no SDK key).
     */
    fun init(
        activity: Activity,
        disableAutoRetry: Boolean,
        adUnitIds: List<String>,
        sdkKey: String?,
        callback: SingleResultCallback<AppLovinSdkConfiguration>
    ) {
        try {
            val sdk = AppLovinSdk.getInstance(activity)
            if (disableAutoRetry) {
                sdk.settings.setExtraParameter("disable_auto_retry_ad_formats", "INTER,REWARDED")
            }
            val config = AppLovinSdkInitializationConfiguration.builder(sdkKey ?: "", activity)
                .setAdUnitIds(adUnitIds)
                .build()
            DGAdLog.d(TAG, "AppLovin 初始化, adUnitIds=$adUnitIds")
            sdk.initialize(config) { callback.onSuccess(it) }
        } catch (e: Exception) {
            callback.onFailure(e)
        }
    }
}
