/*
 * Each platform's listener receives the events and super-property changes that IEventTracking
 * routes to it, and is identified by its platform name.
 */
package com.melteno.eventtracking

import org.json.JSONObject

/**
 * One analytics platform, known by platformName().
 */
interface EventTrackingListener {
    fun platformName(): String

    fun onTrack(event: String, properties: JSONObject?)

    fun onSetSuperProperty(superProperty: JSONObject)

    fun onUnsetSuperProperty(keys: Array<String>)

    fun onClearSuperProperty()
}
