package com.melteno.strategy.max.placement

/**
 * Base of the legacy ("algo_default") MAX placements kept by MaxHelper, one per ad type.
 */
abstract class DGMaxPlacement {
    abstract fun loadAd()

    abstract fun show(token: String, adPlatform: Long?, transactionId: String?)

    abstract fun pause()

    abstract fun resume()

    abstract fun disableAd()

    open fun hideBanner() {}

    open fun setBannerPosition(isTop: Boolean) {}
}
