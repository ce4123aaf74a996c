/*
 * Adds the rewarded-video playback and reward callbacks to DGMaxListener.
 */
package com.melteno.strategy.max.placement

interface DGMaxRewardListener : DGMaxListener {
    fun onRewardedVideoStarted()
    fun onRewardedVideoCompleted()
    fun onUserRewarded()
}
