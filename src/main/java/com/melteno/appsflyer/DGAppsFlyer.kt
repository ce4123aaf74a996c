package com.melteno.appsflyer

/**
 * Entry to the AppsFlyer wrapper: shared() is the one DGAFListener of the process.
 */
object DGAppsFlyer {
    private val impl: DGAFListener by lazy { DGAppsFlyerImpl() }

    @JvmStatic
    fun shared(): DGAFListener = impl
}
