package com.melteno.bigmediationcombine

/**
 * Reached by name from MaxChannelInitializer around the AppLovin SDK start.
 */
object DGBigMediationHelper {
    fun beforeMaxInit() {
        GeneratedVersionLogs.logVersions()
    }

    fun afterMaxInit() {
    }
}
