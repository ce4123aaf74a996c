package com.melteno.middlemediationcombine

import android.content.Context
import com.melteno.amazonadapter.AmazonHelper

/**
 * Reached by name from MaxChannelInitializer around the AppLovin SDK start.
 */
object DGMiddleMediationHelper {
    fun beforeMaxInit() {
        GeneratedVersionLogs.logVersions()
    }

    /**
     * Starts Amazon APS (served through MAX) with the app id from the Max config.
     */
    fun afterMaxInit(context: Context?, amazonAppKey: String?) {
        if (context != null) {
            AmazonHelper.initAmazon(context, amazonAppKey)
        }
    }
}
