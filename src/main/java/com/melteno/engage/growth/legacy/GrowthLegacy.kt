package com.melteno.engage.growth.legacy

import com.melteno.common.DGLog

/** Legacy growth module: its events now run in GrowthApp and GrowthIAA, so init only logs. */
object GrowthLegacy {
    fun init() {
        DGLog.i("GrowthSdk-Legacy", "GrowthSdk-Legacy init")
    }
}
