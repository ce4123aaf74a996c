package com.melteno.lowmediationcombine

/**
 * Reached by name from MaxChannelInitializer around the AppLovin SDK start.
 */
object DGLowMediationHelper {
    fun beforeMaxInit() {
        GeneratedVersionLogs.logVersions()
    }

    fun afterMaxInit() {
    }
}
