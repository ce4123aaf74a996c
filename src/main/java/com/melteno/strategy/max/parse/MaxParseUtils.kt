/*
 * JSONObject readers that return an empty list or map when the key is absent. Their elements are
 * cast strictly, so a wrong element type throws ClassCastException and a non-numeric CSV item
 * throws NumberFormatException.
 */
package com.melteno.strategy.max.parse

import android.util.ArrayMap
import org.json.JSONArray
import org.json.JSONObject

// The readers shared by the rewarded and interstitial configs; the keys and rules are MaxBannerParse's.

internal fun JSONObject.stringList(key: String): List<String> {
    val array = optJSONArray(key) ?: return emptyList()
    // A number in the array is not converted to text; the cast fails instead.
    return (0 until array.length()).map { array[it] as String }
}

internal fun JSONObject.intLists(key: String): List<List<Int>> {
    val array = optJSONArray(key) ?: return emptyList()
    return (0 until array.length()).map { i ->
        val each = array[i] as JSONArray
        (0 until each.length()).map { each[it] as Int }
    }
}

/** "2, 5" -> [2, 5]; absent or empty gives [default]. */
internal fun JSONObject.intCsv(key: String, default: Int): List<Int> {
    // Spaces are stripped before splitting, so " 2 , 5" becomes "2,5" and then [2, 5].
    val text = optString(key).replace(" ", "")
    return if (text.isEmpty()) listOf(default) else text.split(",").map { it.toInt() }
}

internal fun JSONObject.prices(): ArrayMap<String, Double> {
    val data = ArrayMap<String, Double>()
    val priceArray = optJSONArray("prices") ?: return data
    for (i in 0 until priceArray.length()) {
        val item = priceArray[i] as JSONObject
        // A missing price becomes NaN through optDouble, and a repeated id keeps the last price.
        data[item.optString("id")] = item.optDouble("price")
    }
    return data
}
