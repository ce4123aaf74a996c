/*
 * Connects ad mediation callbacks to TA tracking while the remote TA master switch is on. init
 * installs one DGAdTAReporter as the sending path for both the request-cache reporter and the
 * router event reporter, then registers the router bridge and an ad manager listener. Ads that
 * load, and full-screen ads that display, have the request-cache JSON from their response extras
 * posted to the main thread and tracked. Every send is gated by isNeedSend, which reads remote
 * config again on each call.
 */
package com.melteno.googlead.event.ta

import android.content.Context
import com.melteno.google_ad_manager.DGAdMediationManager
import com.melteno.googlead.common.listener.DGAdManagerListener
import com.melteno.googlead.common.model.DGAdInfo
import com.melteno.googlead.common.model.DGAdRemoteConfig
import com.melteno.googlead.common.model.DGAdReward
import com.melteno.googlead.common.model.DGAdType
import com.melteno.googlead.common.utils.DGAdHandler
import com.melteno.googlead.common.utils.DGAdLog
import com.melteno.googlead.event.requestcache.DGAdRequestCacheReporter
import com.melteno.googlead.event.requestcache.DGAdRequestCacheTracker
import com.melteno.googlead.event.router.DGAdEventReporter
import com.melteno.googlead.event.router.DGAdEventRouterBridge
import com.melteno.sdk.TA

object DGAdTAHelper {
    private const val TAG = "DGAdTA"

    private const val EVENT_AD_UNIT_STATUS = "ad_unit_status"

    private const val IS_SEND_AD_REQUEST_CACHE = "is_send_ad_request_cache"
    private const val IS_SEND_TA_EVENT = "is_send_ad_ta_event"
    private const val IS_SEND_AD_UNIT_STATUS = "is_send_ad_unit_status"

    private var initialized = false

    /**
     * One reporter instance is shared by every sending path, so all of them apply the same gate
     * and the same TA call.
     */
    private val reporter = DGAdTAReporter(
        shouldSend = ::isNeedSend,
        track = ::trackWithTA
    )

    @JvmStatic
    @JvmOverloads
    fun init(context: Context? = null) {
        // The switch is checked before the initialized flag, so calls made while the switch is off
        // change nothing, and a later call can still initialize once it is on.
        if (!isTotalSwitchEnabled()) {
            DGAdLog.d(TAG, "TA事件总控关闭, 不初始化TA事件")
            return
        }
        if (initialized) return
        DGAdRequestCacheTracker.initialize(context)
        DGAdRequestCacheReporter.setDirectReporter { eventName, paramsJson ->
            reporter.trackEvent(eventName, paramsJson)
        }
        DGAdEventReporter.setDirectReporter { eventName, paramsJson ->
            reporter.trackEvent(eventName, paramsJson)
        }
        DGAdEventRouterBridge.register()
        // Both reporters and the bridge are installed before this call, so events it sends through
        // them already have a destination.
        DGAdRequestCacheTracker.reportStartupPendingFailures()
        DGAdMediationManager.addAdManagerListener(adManagerListener)
        // The flag is set only after every registration has run.
        initialized = true
        DGAdLog.d(TAG, "init register DGAdManagerListener")
    }

private val adManagerListener = object : DGAdManagerListener {
    override fun onSdkInitStart(name: String) = Unit
    override fun onSdkInitComplete(name: String) = Unit
    override fun onAdStartLoad(dgAdType: DGAdType, dgAdMediation: String) = Unit

    override fun onAdLoaded(adInfo: DGAdInfo) {
        postAdRequestCache(adInfo)
    }

    override fun onAdLoadFailed(unitId: String, error: String) = Unit

    // Only full-screen ad types report on display; a null or other ad type returns here.
    override fun onAdDisplayed(adInfo: DGAdInfo) {
        val adType = adInfo.adType
        if (adType == null || !adType.isFullScreenAd()) {
            return
        }
        postAdRequestCache(adInfo)
    }

    override fun onAdDisplayFailed(adInfo: DGAdInfo) = Unit
    override fun onAdHidden(adInfo: DGAdInfo) = Unit
    override fun onUserRewarded(adInfo: DGAdInfo, reward: DGAdReward) = Unit
    override fun onAdClicked(adInfo: DGAdInfo) = Unit
    override fun onRewardedVideoStarted(adInfo: DGAdInfo) = Unit
    override fun onRewardedVideoCompleted(adInfo: DGAdInfo) = Unit

    override fun onBidResponse(adInfo: DGAdInfo) = Unit
    override fun onBidResponseFailure(adInfo: DGAdInfo) = Unit
}
    private fun sendAdRequestCache(adInfo: DGAdInfo) {
        // The ad's response extras hold the payload under the same "ad_request_cache" key that is
        // used as the event name.
        reporter.trackEventFromExtras(adInfo, "ad_request_cache")
    }

    private fun postAdRequestCache(adInfo: DGAdInfo) {
        // Posting with zero delay runs the send on the main thread after the current callback
        // returns, not inside it.
        DGAdHandler.postInMain({ sendAdRequestCache(adInfo) }, 0L)
    }

    internal fun isNeedSend(eventName: String): Boolean {
        if (!isTotalSwitchEnabled()) {
            return false
        }
        val remoteConfig = DGAdRemoteConfig.getInstance()
        // The two named events also need their own config flags, both defaulting to false; any
        // other event name is sent whenever the master switch is on.
        return when (eventName) {
            EVENT_AD_UNIT_STATUS -> remoteConfig.getBoolForKey(IS_SEND_AD_UNIT_STATUS, false)
            "ad_request_cache" ->
                remoteConfig.getBoolForKey(IS_SEND_AD_REQUEST_CACHE, false)

            else -> true
        }
    }

    private fun isTotalSwitchEnabled(): Boolean {
        return DGAdRemoteConfig.getInstance().getBoolForKey(IS_SEND_TA_EVENT, false)
    }

    private fun trackWithTA(eventName: String, paramsJson: String): Boolean {
        // The result is always true here; a failure can only surface as an exception, which
        // DGAdTAReporter catches.
        TA.track(eventName, paramsJson)
        return true
    }
}
