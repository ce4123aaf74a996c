/*
 * Full set of ad lifecycle callbacks: SDK initialisation, load start, success and failure,
 * display, hide, click, reward, rewarded-video progress and bid responses. Load failures carry
 * only the unit id and error text; the other ad events carry the ad info.
 */
package com.melteno.googlead.common.listener

import com.melteno.googlead.common.model.DGAdInfo
import com.melteno.googlead.common.model.DGAdReward
import com.melteno.googlead.common.model.DGAdType

interface DGAdManagerListener {
    fun onSdkInitStart(name: String)
    fun onSdkInitComplete(name: String)
    fun onAdStartLoad(dgAdType: DGAdType, dgAdMediation: String)
    fun onAdLoaded(adInfo: DGAdInfo)
    fun onAdLoadFailed(unitId: String, error: String)
    fun onAdDisplayed(adInfo: DGAdInfo)
    fun onAdDisplayFailed(adInfo: DGAdInfo)
    fun onAdHidden(adInfo: DGAdInfo)
    fun onAdClicked(adInfo: DGAdInfo)
    fun onUserRewarded(adInfo: DGAdInfo, reward: DGAdReward)
    fun onRewardedVideoStarted(adInfo: DGAdInfo)
    fun onRewardedVideoCompleted(adInfo: DGAdInfo)
    fun onBidResponse(adInfo: DGAdInfo)
    fun onBidResponseFailure(adInfo: DGAdInfo)
}
