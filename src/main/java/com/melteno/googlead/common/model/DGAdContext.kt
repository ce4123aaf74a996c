package com.melteno.googlead.common.model

/**
 * Runtime state recorded by DGAdMediationManager and read by the mediations.
 */
data class DGAdContext(
    var isPaused: Boolean,
    var isBannerVisible: Boolean,
    var isBannerTop: Boolean,
    var bannerToken: String?,
    var isBannerDisabled: Boolean,
    var isInterstitialDisabled: Boolean,
    var isRewardedVideoDisabled: Boolean
)
