/*
 * Contract for one ad placement; banner-only calls default to doing nothing, so other ad formats
 * need not implement them.
 */
package com.melteno.googlead.common.listener

interface DynamicMaxPlacement {
    fun loadAd()
    fun show(token: String, adPlatform: Long?, transactionId: String?)
    fun disableAd()
    fun resume()
    fun pause()
    fun setBannerPosition(isTop: Boolean) {}
    fun hideBanner() {}
}
