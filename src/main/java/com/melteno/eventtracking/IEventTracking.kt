/*
 * Each send and super-property call comes in two forms, one without a platform list and one naming
 * the target platforms as strings. setEnable turns tracking on or off.
 */
package com.melteno.eventtracking

import org.json.JSONObject

/**
 * Routes events and super properties to the registered per-platform listeners.
 */
interface IEventTracking {
    val version: String

    fun setEnable(isEnabled: Boolean)

    fun registerListener(listener: EventTrackingListener)

    fun unregisterListener(listener: EventTrackingListener)

    fun setDefaultPlatform(platform: String)

    /**
     * With no eventPlatforms given, the implementation chooses which platforms receive the event.
     */
    fun track(eventName: String, eventParams: JSONObject?)

    fun track(eventName: String, eventParams: JSONObject?, eventPlatforms: Array<String>)

    fun setSuperProperty(superProperty: JSONObject)

    fun setSuperProperty(superProperty: JSONObject, eventPlatforms: Array<String>)

    fun unsetSuperProperty(keys: Array<String>)

    fun unsetSuperProperty(keys: Array<String>, eventPlatforms: Array<String>)

    fun clearSuperProperty()

    fun clearSuperProperty(eventPlatforms: Array<String>)
}
