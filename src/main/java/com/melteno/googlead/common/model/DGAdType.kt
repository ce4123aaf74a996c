package com.melteno.googlead.common.model

/**
 * typeName is the lower-case name used in request keys and analytics.
 */
enum class DGAdType(val typeName: String) {
    Banner("banner"),
    Interstitial("fullscreen"),
    RewardedVideo("rewardedvideo"),
    Native("native"),
    Hbanner("hbanner"),
    Bbanner("bbanner"),
    Unknown("unknown");

    fun isFullScreenAd(): Boolean = this == Interstitial || this == RewardedVideo
}
