package com.melteno.russiamediationcombine

/**
 * Reached by name from MaxChannelInitializer around the AppLovin SDK start.
 */
object DGRussiaMediationHelper {
    fun beforeMaxInit() {
        GeneratedVersionLogs.logVersions()
    }

    fun afterMaxInit() {
    }
}
