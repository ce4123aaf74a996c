/*
 * Loads Amazon Publisher Services (DTB) ads for the MAX mediation network. initAmazon registers
 * the app id with AdRegistration, sets the MRAID versions and policy, and sets test and logging
 * modes from DataTransferStation. It then raises a flag that every load method checks first. Each
 * load method builds a fresh request, sets exactly one ad size, starts the load and forwards the
 * SDK result to the caller's AmazonCallback. A load called before a successful initAmazon fails at
 * once with INTERNAL_ERROR "no init".
 */
package com.melteno.amazonadapter

import android.content.Context
import android.text.TextUtils
import com.amazon.aps.ads.model.ApsAdNetwork
import com.amazon.device.ads.AdError
import com.amazon.device.ads.AdRegistration
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdNetworkInfo
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdResponse
import com.amazon.device.ads.DTBAdSize
import com.amazon.device.ads.DTBAdSize.DTBInterstitialAdSize
import com.amazon.device.ads.DTBAdSize.DTBVideo
import com.amazon.device.ads.MRAIDPolicy
import com.melteno.googlead.common.model.DataTransferStation

object AmazonHelper {
    /**
     * Set only by initAmazon and never cleared afterwards.
     */
    private var isSuccessInit = false

    fun initAmazon(context: Context, appId: String?) {
        // A null or empty app id returns before registration and leaves the flag false, so every
        // later load reports "no init".
        if (TextUtils.isEmpty(appId)) return
        AdRegistration.getInstance(appId!!, context)
        AdRegistration.setMRAIDSupportedVersions(arrayOf("1.0", "2.0", "3.0"))
        AdRegistration.setMRAIDPolicy(MRAIDPolicy.CUSTOM)
        //设置广告是否是测试模式
        AdRegistration.enableTesting(DataTransferStation.isTestAdEnabled)
        AdRegistration.enableLogging(DataTransferStation.settings.isDebuggerEnabled)
        isSuccessInit = true
    }

    // Request served through the MAX mediation network; null until the SDK has a context
    private val adRequest: DTBAdRequest?
        get() {
            val adContext = AdRegistration.getContext() ?: return null
            val adNetworkInfo = DTBAdNetworkInfo(ApsAdNetwork.MAX)
            return DTBAdRequest(adContext, adNetworkInfo)
        }

    fun loadAmazonInterstitialAd(
        amazonUnitId: String,
        isVideoFormat: Boolean,
        callback: AmazonCallback
    ) {
        if (!isSuccessInit) {
            callback.onFailure(AdError(AdError.ErrorCode.INTERNAL_ERROR, "no init"))
            return
        }
        // Without an SDK context the method returns here and the callback is not invoked.
        val dtbAdRequest = adRequest ?: return
        // Video interstitials use a fixed 320x480 video slot; display interstitials use the SDK's
        // interstitial size for the same slot id.
        if (isVideoFormat) {
            dtbAdRequest.setSizes(DTBVideo(320, 480, amazonUnitId))
        } else {
            dtbAdRequest.setSizes(DTBInterstitialAdSize(amazonUnitId))
        }
        dtbAdRequest.loadAd(object : DTBAdCallback {
            override fun onFailure(adError: AdError) {
                callback.onFailure(adError)
            }

            override fun onSuccess(dtbAdResponse: DTBAdResponse) {
                callback.onSuccess(dtbAdResponse)
            }
        })
    }

    fun loadAmazonRewardAd(amazonUnitId: String, callback: AmazonCallback) {
        if (!isSuccessInit) {
            callback.onFailure(AdError(AdError.ErrorCode.INTERNAL_ERROR, "no init"))
            return
        }
        val dtbAdRequest = adRequest ?: return
        // Rewarded ads use the same 320x480 video size as video interstitials.
        dtbAdRequest.setSizes(DTBVideo(320, 480, amazonUnitId))
        dtbAdRequest.loadAd(object : DTBAdCallback {
            override fun onFailure(adError: AdError) {
                callback.onFailure(adError)
            }

            override fun onSuccess(dtbAdResponse: DTBAdResponse) {
                callback.onSuccess(dtbAdResponse)
            }
        })
    }

    fun loadAmazonBannerAd(
        amazonAdSlotId: String,
        width: Int,
        height: Int,
        callback: AmazonCallback
    ) {
        if (!isSuccessInit) {
            callback.onFailure(AdError(AdError.ErrorCode.INTERNAL_ERROR, "no init"))
            return
        }
        val dtbAdRequest = adRequest ?: return
        // The banner size comes straight from the caller, e.g. width 320 and height 50 request a
        // 320x50 slot for amazonAdSlotId.
        dtbAdRequest.setSizes(DTBAdSize(width, height, amazonAdSlotId))
        dtbAdRequest.loadAd(object : DTBAdCallback {
            override fun onFailure(adError: AdError) {
                callback.onFailure(adError)
            }

            override fun onSuccess(dtbAdResponse: DTBAdResponse) {
                callback.onSuccess(dtbAdResponse)
            }
        })
    }

    /**
     * Both arguments are declared nullable, but the load methods above only forward the non-null
     * values the SDK delivers.
     */
    interface AmazonCallback {
        fun onSuccess(dtbAdResponse: DTBAdResponse?)
        fun onFailure(adError: AdError?)
    }
}
