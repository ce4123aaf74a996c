/*
 * Sets up the ad request cache tracker, then reports any failures it kept pending from startup.
 */
package com.melteno.googlead.event.core

import android.content.Context

import com.melteno.googlead.event.requestcache.DGAdRequestCacheTracker

internal object DGAdEventModule {
    fun install(context: Context? = null) {
        DGAdRequestCacheTracker.initialize(context)
        DGAdRequestCacheTracker.reportStartupPendingFailures()
    }
}
