/*
 * Fans out ad lifecycle events to every registered DGAdManagerListener. Listeners sit in a
 * CopyOnWriteArrayList that is created on first use. Each forwarding method loops over a snapshot
 * of that list. So a listener added during dispatch misses the current event, and adding from
 * another thread never breaks an ongoing loop. Listeners are called in the order they were added.
 * If a listener throws, the exception propagates and the listeners after it are skipped. There is
 * no removal, so a registration lasts as long as this helper.
 */
package com.melteno.googlead.common.utils

import com.melteno.googlead.common.listener.DGAdManagerListener
import com.melteno.googlead.common.model.DGAdInfo
import com.melteno.googlead.common.model.DGAdReward
import com.melteno.googlead.common.model.DGAdType
import java.util.concurrent.CopyOnWriteArrayList

class DGAdManagerListenerHelper {
    /**
     * The default lazy mode is synchronized, so concurrent first calls from different threads
     * still share a single list instance.
     */
    private val list by lazy { CopyOnWriteArrayList<DGAdManagerListener>() }

    /**
     * No duplicate check: adding the same listener twice makes it receive every event twice.
     */
    fun add(dgAdManagerListener: DGAdManagerListener) {
        list.add(dgAdManagerListener)
    }

    fun onSdkInitStart(name: String) {
        for (listener in list)
            listener.onSdkInitStart(name)
    }

    fun onSdkInitComplete(name: String) {
        for (listener in list)
            listener.onSdkInitComplete(name)
    }

    fun onRewardedVideoStarted(adInfo: DGAdInfo) {
        for (listener in list)
            listener.onRewardedVideoStarted(adInfo)
    }

    fun onRewardedVideoCompleted(adInfo: DGAdInfo) {
        for (listener in list)
            listener.onRewardedVideoCompleted(adInfo)
    }

    fun onUserRewarded(adInfo: DGAdInfo, reward: DGAdReward) {
        for (listener in list)
            listener.onUserRewarded(adInfo, reward)
    }

    fun onAdStartLoad(dgAdType: DGAdType, dgAdMediation: String) {
        for (listener in list)
            listener.onAdStartLoad(dgAdType, dgAdMediation)
    }

    fun onAdLoaded(adInfo: DGAdInfo) {
        for (listener in list)
            listener.onAdLoaded(adInfo)
    }

    /**
     * Unlike most events, a load failure carries only the unit id and an error text, not a
     * DGAdInfo.
     */
    fun onAdLoadFailed(unitId: String, error: String) {
        for (listener in list)
            listener.onAdLoadFailed(unitId, error)
    }

    fun onAdDisplayed(adInfo: DGAdInfo) {
        for (listener in list)
            listener.onAdDisplayed(adInfo)
    }

    fun onAdDisplayFailed(adInfo: DGAdInfo) {
        for (listener in list)
            listener.onAdDisplayFailed(adInfo)
    }

    fun onAdHidden(adInfo: DGAdInfo) {
        for (listener in list)
            listener.onAdHidden(adInfo)
    }

    fun onAdClicked(adInfo: DGAdInfo) {
        for (listener in list)
            listener.onAdClicked(adInfo)
    }

    fun onBidResponse(adInfo: DGAdInfo) {
        for (listener in list)
            listener.onBidResponse(adInfo)
    }

    fun onBidResponseFailure(adInfo: DGAdInfo) {
        for (listener in list)
            listener.onBidResponseFailure(adInfo)
    }
}
