package com.melteno.googlead.common.model

/**
 * One ad object of type T that a placement loads and shows.
 */
abstract class BaseStrategy<T> {
    protected var isPause: Boolean = false
    var retryAttempt: Int = 0

    abstract fun load(isFirstLoad: Boolean)

    abstract fun showAd(token: String, adPlatform: Long?): Boolean

    open fun pause() {
        isPause = true
    }

    open fun resume() {
        isPause = false
    }

    /** Stops this ad object from loading again. */
    open fun disableAd() {
        isPause = true
    }
}
