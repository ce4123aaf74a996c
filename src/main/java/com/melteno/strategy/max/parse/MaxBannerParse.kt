/*
 * Wraps one ad-type JSON node and exposes its settings as computed properties. Every getter
 * re-reads the node on each access and builds a new collection, so nothing is cached. Unit ID
 * lists come from string arrays and log an error when empty. Interval and delay settings come from
 * comma-separated strings with fallback defaults, and prices become an id-to-price map.
 */
package com.melteno.strategy.max.parse

import android.util.ArrayMap
import com.melteno.googlead.common.utils.DGAdLog
import org.json.JSONArray
import org.json.JSONObject

class MaxBannerParse(
    private val jsonObject: JSONObject,
) {
    /**
     * An absent key reads as false, meaning the type is enabled.
     */
    val isDisable: Boolean get() = jsonObject.optBoolean("isDisable", false)

    /**
     * Returns an empty list, after logging, when unit_id is missing; an element that is not a
     * string makes the cast throw.
     */
    val unitId: List<String>
        get() {
            val unitIdArray = jsonObject.optJSONArray("unit_id")

            val data = mutableListOf<String>()
            unitIdArray?.let { array ->
                for (i in 0..< array.length()) {
                    data.add(array[i] as String)
                }
            }
            if (data.isEmpty()) {
                DGAdLog.e("MaxBannerParse", "Max banner 广告 ID 为空")
            }
            return data
        }

    /**
     * Same parsing as unitId, applied to amazon_unit_id.
     */
    val amazonUnitId: List<String>
        get() {
            val unitIdArray = jsonObject.optJSONArray("amazon_unit_id")

            val data = mutableListOf<String>()
            unitIdArray?.let { array ->
                for (i in 0..< array.length()) {
                    data.add(array[i] as String)
                }
            }
            if (data.isEmpty()) {
                DGAdLog.e("MaxBannerParse", "Max banner 广告 Amazon ID 为空")
            }
            return data
        }

    val amazonPadUnitId: List<String>
        get() {
            val unitIdArray = jsonObject.optJSONArray("amazon_pad_unit_id")

            val data = mutableListOf<String>()
            unitIdArray?.let { array ->
                for (i in 0..< array.length()) {
                    data.add(array[i] as String)
                }
            }
            if (data.isEmpty()) {
                DGAdLog.e("MaxBannerParse", "Max 激励广告 Amazon pad ID 为空")
            }
            return data
        }

    /*
     * 请求时间间隔配置, 每一项为一组整数间隔
     */
    val requestInterval: List<List<Int>>
        get() {
            // Each inner array becomes one list, e.g. [[1,2],[3]] gives [[1,2],[3]]. A missing key
            // gives an empty list with no default. An element that is not an array, or not an Int
            // (such as 2.5), makes the cast throw.
            val data = mutableListOf<List<Int>>()
            val array = jsonObject.optJSONArray("request_interval")
            array?.let {
                for (i in 0 until it.length()) {
                    val each = it[i]
                    val eachData = mutableListOf<Int>()
                    each as JSONArray
                    for (j in 0 until each.length()) {
                        val childValue = each[j]
                        childValue as Int
                        eachData.add(childValue)
                    }
                    data.add(eachData)
                }
            }
            return data
        }

    /**
     * 请求内部广告位的间隔
     */
    val requestInsideInterval: List<Int>
        get() {
            val data = mutableListOf<Int>()
            jsonObject.optString("request_inside_interval").let {
                if (it.isNotEmpty()) {
                    // Spaces are stripped before splitting, so "1, 3,5" gives [1,3,5]; an empty
                    // piece, such as the one after a trailing comma, makes toInt throw.
                    it.replace(" ", "").split(",").forEach { each ->
                        data.add(each.toInt())
                    }
                }
            }
            // A missing or empty key falls back to a single interval of 2.
            if (data.isEmpty()) {
                DGAdLog.e("MaxBannerParse", "Max banner 广告串行内部广告位之间的请求间隔配置为空, 使用默认配置2")
                data.add(2)
            }
            return data
        }

    /**
     * 请求广告开始之前的延迟
     */
    val requestStartDelay: List<Int>
        get() {
            val data = mutableListOf<Int>()
            jsonObject.optString("request_start_delay").let {
                if (it.isNotEmpty()) {
                    it.replace(" ", "").split(",").forEach { each ->
                        data.add(each.toInt())
                    }
                }
            }
            // A missing or empty key falls back to a single delay of 0.
            if (data.isEmpty()) {
                DGAdLog.e("MaxBannerParse", "Max banner 广告延迟启动配置为空, 使用默认配置0")
                data.add(0)
            }
            return data
        }

    val admobPlatformPrices: ArrayMap<String, Double>
        get() {
            val data = ArrayMap<String, Double>()
            val priceArray = jsonObject.optJSONArray("prices")
            priceArray?.let {
                for (i in 0 until it.length()) {
                    // Each element must be an object. A missing id gives the key "", a missing
                    // price gives NaN, and a repeated id keeps the last price.
                    val item = it[i] as JSONObject
                    val platformId = item.optString("id")
                    val price = item.optDouble("price")
                    data[platformId] = price
                }
            }
            return data
        }

    companion object {
        private const val TAG = "MaxBannerParse"
    }
}
