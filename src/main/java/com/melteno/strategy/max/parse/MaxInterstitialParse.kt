package com.melteno.strategy.max.parse

import android.util.ArrayMap
import com.melteno.googlead.common.utils.DGAdLog
import org.json.JSONObject

/**
 * The "fullscreen" node of the Max config.
 */
class MaxInterstitialParse(private val jsonObject: JSONObject) {
    val isDisable: Boolean get() = jsonObject.optBoolean("isDisable", false)

    /** Parallel loads every unit at once; serial walks them with a cursor. */
    val isParallel: Boolean get() = jsonObject.optBoolean("is_parallel", false)

    /** A video interstitial takes its Amazon ids from amazon_video_unit_id. */
    val isVideo: Boolean get() = jsonObject.optBoolean("is_video", false)

    val unitId: List<String>
        get() = jsonObject.stringList("unit_id").also {
            if (it.isEmpty()) DGAdLog.e(TAG, "Max 插屏广告 ID 为空")
        }

    val amazonUnitId: List<String> get() = jsonObject.stringList("amazon_unit_id")

    val amazonVideoUnitId: List<String> get() = jsonObject.stringList("amazon_video_unit_id")

    /** Retry intervals in seconds; absent or empty falls back to [[5]], the banner's retry delay. */
    val requestInterval: List<List<Int>>
        get() = jsonObject.intLists("request_interval").ifEmpty {
            DGAdLog.e(TAG, "Max 插屏 广告请求间隔配置为空, 使用默认配置5")
            listOf(listOf(5))
        }

    val requestInsideInterval: List<Int> get() = jsonObject.intCsv("request_inside_interval", 2)

    val requestStartDelay: List<Int> get() = jsonObject.intCsv("request_start_delay", 0)

    val admobPlatformPrices: ArrayMap<String, Double> get() = jsonObject.prices()

    companion object {
        private const val TAG = "MaxInterstitialParse"
    }
}
