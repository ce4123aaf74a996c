package com.melteno.appsflyer

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Nested objects and arrays become maps and lists recursively; LinkedHashMap keeps key order. Null
 * input yields an empty map.
 */
internal fun DGAppsFlyerImpl.toMap(jsonObject: JSONObject?): Map<String, Any?> {
    val map: MutableMap<String, Any?> = LinkedHashMap()
    try {
        jsonObject?.keys()?.forEach { key ->
            var value = jsonObject[key]
            when (value) {
                is JSONObject -> {
                    value = toMap(value)
                }
                is JSONArray -> {
                    value = toList(value)
                }
            }
            map[key] = value
        }
    } catch (t: JSONException) {
        if (DGAppsFlyer.shared().isDebug) {
            throw t
        }
    }
    return map
}

private fun DGAppsFlyerImpl.toList(jsonArray: JSONArray?): List<Any> {
    val list = mutableListOf<Any>()
    try {
        for (index in 0 until (jsonArray?.length() ?: 0)) {
            var value: Any = jsonArray?.get(index) ?: continue
            when (value) {
                is JSONObject -> {
                    value = toMap(value)
                }
                is JSONArray -> {
                    value = toList(value)
                }
            }
            list.add(value)
        }
    } catch (t: JSONException) {
        if (DGAppsFlyer.shared().isDebug) {
            throw t
        }
    }
    return list
}

fun isAFRevenueMediaSourceMatched(mediaSources: List<String>, userMediaSource: String?): Boolean {
    if (mediaSources.isEmpty()) {
        return false
    }
    // Example: sources ["Facebook"] and user " facebook " match. An empty list or a null or blank
    // source gives false.
    val source = userMediaSource?.trim() ?: return false
    if (source.isEmpty()) {
        return false
    }
    return mediaSources.any { it.equals(source, ignoreCase = true) }
}
