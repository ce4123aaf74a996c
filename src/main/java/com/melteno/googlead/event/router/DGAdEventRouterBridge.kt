/*
 * Observes the router's "ad_event_router" channel for DGAdEvent objects and removes the local-only
 * marker from their properties. It offers each event to the request-cache handler first, and hands
 * any event the handler does not consume to the direct reporter.
 */
package com.melteno.googlead.event.router

import com.melteno.googlead.common.listener.RouterListener
import com.melteno.googlead.common.model.DGAdEvent
import com.melteno.googlead.common.model.DGRouter

internal object DGAdEventRouterBridge {
    private var registered = false

    private const val PARAM_LOCAL_ONLY = "_dg_local_only"

    private val routerListener = RouterListener { data ->
        (data as? DGAdEvent)?.let { raw ->
            val isLocalOnly = raw.properties[PARAM_LOCAL_ONLY] == true
            val cleanedProperties = if (isLocalOnly) {
                raw.properties - PARAM_LOCAL_ONLY
            } else {
                raw.properties
            }
            val event = if (isLocalOnly) {
                raw.copy(properties = cleanedProperties)
            } else {
                raw
            }
            // The handler receives the cleaned copy, so the marker key never reaches the tracker;
            // a local-only event that falls through is only logged, never uploaded.
            if (!DGAdRequestCacheRouterHandler.handle(event)) {
                DGAdEventReporter.reportDirect(
                    raw.eventName,
                    cleanedProperties,
                    shouldUploadToTa = !isLocalOnly
                )
            }
        }
    }

    fun register() {
        // Repeated calls add the observer only once.
        if (registered) return
        DGRouter.addObserver("ad_event_router", routerListener)
        registered = true
    }
}
