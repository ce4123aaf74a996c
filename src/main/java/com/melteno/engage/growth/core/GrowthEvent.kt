/*
 * Sends events to UnityAppsFlyer; a non-empty GrowthCore.eventList acts as an allow-list, and an
 * empty one passes all.
 */
package com.melteno.engage.growth.core

import com.melteno.unityappsflyer.UnityAppsFlyer

object GrowthEvent {

    fun logEvent(eventName: String, eventParams: String?) {
        if (GrowthCore.eventList.isNotEmpty() && !GrowthCore.eventList.contains(eventName)) return
        UnityAppsFlyer.logEvent(eventName, eventParams)
    }
}
