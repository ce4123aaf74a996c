package com.melteno.googlead.common.model

import java.util.Locale

/**
 * Each platform is one bit of a mask; isHit tests a mask from the host.
 */
enum class DGAdPlatform(val value: Long) {
    Admob(1L),
    GoogleAdManager(1L shl 1),
    Facebook(1L shl 2),
    Amazon(1L shl 3),
    Unity(1L shl 4),
    AppLovin(1L shl 5),
    Other(1L shl 6);

    fun getName(): String = name

    fun isHit(mask: Long): Boolean = (value and mask) != 0L

    companion object {
        /** Maps a MAX network name ("Google AdMob", "Google Ad Manager", "Facebook"...) to a platform. */
        @JvmStatic
        fun stringToPlatform(network: String): DGAdPlatform {
            val name = network.lowercase(Locale.ROOT)
            return when {
                name.contains("admob") -> Admob
                name.contains("ad manager") || name.contains("admanager") -> GoogleAdManager
                name.contains("facebook") || name.contains("meta") -> Facebook
                name.contains("amazon") -> Amazon
                name.contains("unity") -> Unity
                name.contains("applovin") -> AppLovin
                else -> Other
            }
        }
    }
}
