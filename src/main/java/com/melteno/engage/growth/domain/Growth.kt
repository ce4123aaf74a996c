/*
 * Starts the Growth SDK by logging its version and then initialising the core, app, IAA, legacy
 * and anti-fraud modules in that order.
 */
package com.melteno.engage.growth.domain

import com.melteno.common.DGLog
import com.melteno.engage.growth.antifraud.GrowthAntiFraud
import com.melteno.engage.growth.app.GrowthApp
import com.melteno.engage.growth.core.GrowthCore
import com.melteno.engage.growth.iaa.GrowthIAA
import com.melteno.engage.growth.legacy.GrowthLegacy

object Growth {
    const val TAG: String = "GrowthSdk"

    /**
     * Only GrowthCore receives the version values, and it runs first.
     */
    fun init(versionName: String, versionCode: Int) {
        DGLog.i(TAG, "GrowthSdk version: 2.5.0")
        GrowthCore.init(versionName, versionCode)
        GrowthApp.init()
        GrowthIAA.init()
        GrowthLegacy.init()
        GrowthAntiFraud.init()
    }
}
