package com.melteno.engage.growth.core

import com.melteno.common.DGLog

/**
 * Growth SDK core: sets up the remote config that the modules read. UnitySta.onAppOpen(versionName,
 * versionCode) runs before it, from the Application.
 */
object GrowthCore {
    private const val TAG = "GrowthSdk-Core"

    /** AppsFlyer event whitelist for GrowthEvent; empty lets every event through. */
    val eventList: MutableSet<String> = mutableSetOf()

    fun init(versionName: String, versionCode: Int) {
        DGLog.i(TAG, "init: $versionName ($versionCode)")
        GrowthConfig.setupDefaultProviderIfNeeded()
    }
}
