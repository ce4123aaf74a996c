package com.melteno.googlead.common.model

/**
 * One ad object of type T that a placement loads and shows.
 */
abstract class BaseStrategy<T> {
    protected var isPause: Boolean = false
    private var isDisabled: Boolean = false
    var retryAttempt: Int = 0

    abstract fun load(isFirstLoad: Boolean)

    abstract fun showAd(token: String, adPlatform: Long?): Boolean

    open fun pause() {
        isPause = true
    }

    open fun resume() {
        isPause = isDisabled
    }

    /** Stops this ad object from loading again. */
    open fun disableAd() {
        isDisabled = true
        isPause = true
    }
}
