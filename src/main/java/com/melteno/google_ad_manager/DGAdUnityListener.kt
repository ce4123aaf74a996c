/*
 * Forwards ad callbacks to the game through UnityMessenger, picking the messenger method by ad
 * type. Each forwarded event carries the ad's token, or an empty string when it is null, and a
 * platform label. Only loaded, displayed, clicked, hidden, rewarded-completed and revenue-paid
 * events reach the game. The other callbacks are empty, and ad types without a branch are dropped
 * silently.
 */
package com.melteno.google_ad_manager

import com.fenrezo.UnityMessenger
import com.melteno.googlead.common.listener.DGAdManagerListener
import com.melteno.googlead.common.listener.DGAdRevenueListener
import com.melteno.googlead.common.model.DGAdInfo
import com.melteno.googlead.common.model.DGAdReward
import com.melteno.googlead.common.model.DGAdType

/**
 * Sends the ad events to the game through UnityMessenger, with the token given to showAd and the
 * platform name. Registered by the game activity with addAdManagerListener and addAdRevenueListener.
 */
object DGAdUnityListener : DGAdManagerListener, DGAdRevenueListener {

    /**
     * Returns the platform enum name when set, else the network name, else an empty string. For
     * example, a null platform with network "Facebook" gives "Facebook".
     */
    private fun platform(adInfo: DGAdInfo): String = adInfo.platform?.name ?: adInfo.networkName ?: ""

    override fun onAdLoaded(adInfo: DGAdInfo) {
        val token = adInfo.token ?: ""
        // Hbanner and Unknown fall to the empty branch, so loads of those types are never reported
        // to the game.
        when (adInfo.adType) {
            DGAdType.Banner -> UnityMessenger.onBannerLoaded(token, platform(adInfo))
            DGAdType.Bbanner -> UnityMessenger.onBbannerLoaded(token, platform(adInfo))
            DGAdType.Native -> UnityMessenger.onNativeAdLoaded(token, platform(adInfo))
            DGAdType.Interstitial -> UnityMessenger.onInterstitialLoaded(token, platform(adInfo))
            DGAdType.RewardedVideo -> UnityMessenger.onRewardedVideoLoaded(token, platform(adInfo))
            else -> {}
        }
    }

    override fun onAdDisplayed(adInfo: DGAdInfo) {
        val token = adInfo.token ?: ""
        when (adInfo.adType) {
            DGAdType.Banner -> UnityMessenger.onBannerShown(token, platform(adInfo))
            DGAdType.Bbanner -> UnityMessenger.onBbannerShown(token, platform(adInfo))
            DGAdType.Native -> UnityMessenger.onNativeAdShown(token, platform(adInfo))
            DGAdType.Interstitial -> UnityMessenger.onInterstitialShown(token, platform(adInfo))
            DGAdType.RewardedVideo -> UnityMessenger.onRewardedVideoShown(token, platform(adInfo))
            else -> {}
        }
    }

    override fun onAdClicked(adInfo: DGAdInfo) {
        val token = adInfo.token ?: ""
        when (adInfo.adType) {
            DGAdType.Banner -> UnityMessenger.onBannerClicked(token, platform(adInfo))
            DGAdType.Bbanner -> UnityMessenger.onBbannerClicked(token, platform(adInfo))
            DGAdType.Native -> UnityMessenger.onNativeAdClicked(token, platform(adInfo))
            DGAdType.Interstitial -> UnityMessenger.onInterstitialClicked(token, platform(adInfo))
            DGAdType.RewardedVideo -> UnityMessenger.onRewardedVideoClicked(token, platform(adInfo))
            else -> {}
        }
    }

    override fun onAdHidden(adInfo: DGAdInfo) {
        val token = adInfo.token ?: ""
        // Only interstitial and rewarded-video dismissals are sent; hide events for banner or
        // native ads are ignored.
        when (adInfo.adType) {
            DGAdType.Interstitial -> UnityMessenger.onInterstitialDismissed(token, platform(adInfo))
            DGAdType.RewardedVideo -> UnityMessenger.onRewardedVideoDismissed(token, platform(adInfo))
            else -> {}
        }
    }

    override fun onRewardedVideoCompleted(adInfo: DGAdInfo) {
        UnityMessenger.onRewardedVideoCompleted(adInfo.token ?: "", platform(adInfo))
    }

    override fun onAdRevenuePaid(adInfo: DGAdInfo) {
        // The whole ad info goes to the messenger, unlike the other events, which send only the
        // token and platform.
        UnityMessenger.onAdRevenuePaid(adInfo)
    }

    /**
     * These callbacks are required by DGAdManagerListener but are deliberately not forwarded to
     * the game.
     */
    override fun onSdkInitStart(name: String) {}
    override fun onSdkInitComplete(name: String) {}
    override fun onAdStartLoad(dgAdType: DGAdType, dgAdMediation: String) {}
    override fun onAdLoadFailed(unitId: String, error: String) {}
    override fun onAdDisplayFailed(adInfo: DGAdInfo) {}
    override fun onUserRewarded(adInfo: DGAdInfo, reward: DGAdReward) {}
    override fun onRewardedVideoStarted(adInfo: DGAdInfo) {}
    override fun onBidResponse(adInfo: DGAdInfo) {}
    override fun onBidResponseFailure(adInfo: DGAdInfo) {}
}
