/*
 * Collects debug records of shown ads, loaded interstitials and interstitial requests in public
 * in-memory lists. Each addition is logged with the list's running size. Records are discarded
 * until start is called, while the config text and the parallel flags are stored at any time.
 * start only sets the flag and logs the activity name; it never resets the lists.
 */
package com.melteno.googlead.common.utils

import android.app.Activity
import com.melteno.googlead.common.model.DGAdInfo

/**
 * Debug statistics of loads and shows. Collects only after start (debug key isStartDebugStatistic).
 */
object DebugDataStatistic {
    private const val TAG = "DebugDataStatistic"

    private var isStarted = false
    var adConfig: String = ""
        private set
    var isRewardParallel = false
        private set
    var isInterParallel = false
        private set
    /**
     * Public lists; readers see the same instances the add methods append to.
     */
    val shows = mutableListOf<DGAdInfo>()
    val interLoads = mutableListOf<DGAdInfo>()
    val interRequests = mutableListOf<DebugStartData>()

    fun setAdConfig(config: String) {
        adConfig = config
    }

    fun start(activity: Activity) {
        isStarted = true
        DGAdLog.d(TAG, "start on ${activity.localClassName}")
    }

    fun setIsRewardParallel(isParallel: Boolean) {
        isRewardParallel = isParallel
    }

    fun setIsInterParallel(isParallel: Boolean) {
        isInterParallel = isParallel
    }

    fun addShow(adInfo: DGAdInfo) {
        // Before start, every add returns here, so early events are lost rather than queued for
        // later.
        if (!isStarted) return
        shows.add(adInfo)
        DGAdLog.d(TAG, "show ${adInfo.adType} ${adInfo.platform} ecpm:${adInfo.ecpm}, shows:${shows.size}")
    }

    fun addInterLoaded(adInfo: DGAdInfo) {
        if (!isStarted) return
        interLoads.add(adInfo)
        DGAdLog.d(TAG, "interstitial loaded ${adInfo.unitId}, loads:${interLoads.size}")
    }

    fun addInterRequest(data: DebugStartData) {
        if (!isStarted) return
        interRequests.add(data)
        DGAdLog.d(TAG, "interstitial request ${data.unitId} success:${data.success}, requests:${interRequests.size}")
    }
}
