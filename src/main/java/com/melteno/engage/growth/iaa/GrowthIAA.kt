/*
 * Registers a listener with the ad mediation manager. For each paid impression that has an ad
 * type, revenue and ecpm, it reports scaled revenue to Adjust, AppsFlyer and Firebase. Two
 * separate rates are read from remote config on every callback: an ad-revenue rate applied to
 * revenue and ecpm, and a per-channel, per-country rate for the extra iaa_revenue event. Both
 * rates pass through limitRate, whose bounds also come from config, so a value outside the range
 * falls back to 1. init must run before any revenue is reported.
 */
package com.melteno.engage.growth.iaa

import com.cocos2d.melteno.template.UnityFirebase
import com.melteno.common.DGLog
import com.melteno.engage.growth.core.GrowthConfig
import com.melteno.google_ad_manager.DGAdMediationManager
import com.melteno.googlead.common.listener.DGAdRevenueListener
import com.melteno.googlead.common.model.DGAdInfo
import com.melteno.googlead.common.model.DGAdMedian
import com.melteno.unityappsflyer.UnityAppsFlyer
import com.zenbevio.melteno.UnityAdjust
import org.json.JSONObject
import java.util.Locale

/**
 * IAA 增长模块
 */
object GrowthIAA {

    const val TAG = "GrowthSdk-IAA"

    // iaa_revenue 事件名。
    private const val kIaaEventName = "iaa_revenue"

    // iaa_revenue 收益缩放率（JSON map：归因渠道 → {国家:收益率}）。
    // 不配置/解析失败/无渠道/渠道不在配置中 → 不发送 iaa_revenue；渠道下无当前国家时按 1.0 发送。
    private const val kIaaRevenueDeductionRate = "dr_iaa_revenue"
    /**
     * Default bounds of the half-open range (min, max] that limitRate accepts.
     */
    private const val kDefaultIaaRevenueMinRate = 0f
    private const val kDefaultIaaRevenueMaxRate = 5f
    // iaa_revenue 收益缩放率上下限，可通过 dr_iaa_revenue_rate_min / dr_iaa_revenue_rate_max 覆盖配置。
    private const val kIaaRevenueMinRate = "dr_iaa_revenue_rate_min"
    private const val kIaaRevenueMaxRate = "dr_iaa_revenue_rate_max"

    // 广告收益扣缩率（dr_ad_revenue / dr_ad_revenue_<国家码>），同一个 rate 乘在
    // 原始收益与 ECPM 上，再上报 AppsFlyer / Adjust / Firebase；为 1 时直接用原值。
    private const val kAdRevenueDeductionRate = "dr_ad_revenue"

    /**
     * Logs the version, country and channel, then registers the revenue listener.
     */
    fun init() {
        DGLog.i(TAG, "$TAG version: 1.3.3 countryCode: ${GrowthConfig.getCountryCode()} channel=${GrowthConfig.getAttributionChannel()}")
        addAdListener()
    }

    private fun addAdListener() {
        DGAdMediationManager.addAdRevenueListener(object : DGAdRevenueListener {
            override fun onAdRevenuePaid(adInfo: DGAdInfo) {
                DGLog.i(TAG, "onAdRevenuePaid type=${adInfo.adType} platform=${adInfo.platform} revenue=${adInfo.revenue} ${adInfo.currency}")
                // If any of these three fields is null the whole callback returns, so nothing is
                // sent to any service, Firebase included.
                val adType = adInfo.adType ?: return
                val adRevenue = adInfo.revenue ?: return
                val adRevenueByPlatform = adInfo.ecpm ?: return
                val currency = adInfo.currency ?: "USD"
                val isMax = adInfo.adMedian == DGAdMedian.Max
                // Copied once because the getter re-reads config and logs on every access.
                val adRevenueDeductionRate = adRevenueDeductionRate

                val revenueTracked: Double
                val ecpmTracked: Double
                // The rate is compared exactly against 1f. For example, rate 0.8 with revenue
                // 0.002 and ecpm 2.0 reports 0.0016 and 1.6.
                if (adRevenueDeductionRate == 1f) {
                    revenueTracked = adRevenue
                    ecpmTracked = adRevenueByPlatform
                    DGLog.i(TAG, "trackAdRevenue: $revenueTracked ($adRevenue) $currency")
                } else {
                    revenueTracked = adRevenue * adRevenueDeductionRate
                    ecpmTracked = adRevenueByPlatform * adRevenueDeductionRate
                    DGLog.i(TAG, "trackAdRevenue: $revenueTracked ($adRevenue) $currency by multiplier $adRevenueDeductionRate")
                }

                // Adjust and Firebase receive the scaled ecpm value, while AppsFlyer receives the
                // scaled revenue.
                UnityAdjust.trackAdRevenue(
                    isMax,
                    adInfo.unitId,
                    adInfo.networkUnitId,
                    adInfo.networkName,
                    ecpmTracked,
                    currency,
                )

                // The trailing JSON string carries the network unit id under ad_network_unit_id.
                UnityAppsFlyer.logAdRevenue(
                    revenueTracked,
                    adInfo.platform?.name,
                    adInfo.adMedian?.name,
                    currency,
                    adInfo.unitId,
                    adInfo.token,
                    adType.name,
                    null,
                    JSONObject().put("ad_network_unit_id", adInfo.networkUnitId).toString()
                )

                val iaaRevenueDeductionRate = iaaRevenueDeductionRate
                // The getter yields 0 only from its early returns. limitRate always returns either
                // 1 or a value above a minimum that is at least 0, so any configured rate is
                // positive.
                if (iaaRevenueDeductionRate <= 0f) {
                    DGLog.i(TAG, "track $kIaaEventName skip: attribution channel not configured")
                } else {
                    // Scales the raw adRevenue, not revenueTracked, so the two rates never
                    // compound. For example, revenue 0.01 with rate 1.5 gives 0.015 regardless of
                    // dr_ad_revenue.
                    val iaaRevenue = adRevenue * iaaRevenueDeductionRate
                    if (iaaRevenueDeductionRate < 1f) {
                        DGLog.i(TAG, "track $kIaaEventName: $iaaRevenue ($adRevenue) $currency by deduction $iaaRevenueDeductionRate")
                    } else if (iaaRevenueDeductionRate > 1f) {
                        DGLog.i(TAG, "track $kIaaEventName: $iaaRevenue ($adRevenue) $currency by boost $iaaRevenueDeductionRate")
                    } else {
                        DGLog.i(TAG, "track $kIaaEventName: $adRevenue $currency")
                    }
                    // Adjust
                    val token = UnityAdjust.getEventTokenByName(kIaaEventName)
                    // A missing token skips only the Adjust event; the AppsFlyer iaa_revenue event
                    // is still logged.
                    if (token.isNullOrEmpty()) {
                        DGLog.e(TAG, "$kIaaEventName 事件token 未配置!")
                    } else {
                        UnityAdjust.adjustTrackEventRevenue(token, iaaRevenue, currency, null)
                    }
                    // AppsFlyer
                    UnityAppsFlyer.logRevenueEvent(kIaaEventName, iaaRevenue, currency, null)
                }

                // Firebase
                UnityFirebase.logAdImpressionEvent(
                    ecpmTracked,
                    currency,
                    adInfo.platform?.name ?: "",
                    adType.typeName,
                    adInfo.networkUnitId ?: "",
                    adInfo.adMedian?.name ?: "",
                    null
                )

                // Runs whether or not iaa_revenue was sent, using the same scaled ecpm as
                // Firebase.
                UnityAdjust.onEventAdRevenue(
                    ecpmTracked,
                    currency,
                    adType.typeName
                )
            }
        })
    }

    // 广告收益扣缩率：先取 dr_ad_revenue_<国家码>，再取 dr_ad_revenue，结果经 limitRate 限制。
    val adRevenueDeductionRate: Float
        get() = limitRate(adRevenueDeductionRateConfig)

    // iaa_revenue 缩放率（按「渠道 -> 国家」查 JSON 配置）。
    // 无归因渠道 / dr_iaa_revenue 为空 / 解析失败 / 渠道不在配置中 → 0f，不上报 iaa_revenue；
    // 渠道下无当前国家配置 → 1f。
    val iaaRevenueDeductionRate: Float
        get() {
            // 读取归因渠道
            val channel = getAttributionChannel()
            // An empty channel stops the lookup before config is read.
            if (channel.isEmpty()) {
                DGLog.i(TAG, "$kIaaRevenueDeductionRate skip: attribution channel is empty")
                return 0f
            }
            // 读取 dr_iaa_revenue 配置
            val config = GrowthConfig.getStringConfig(kIaaRevenueDeductionRate, "")
            if (config.isBlank()) {
                DGLog.i(TAG, "$kIaaRevenueDeductionRate is empty, skip iaa_revenue")
                return 0f
            }
            // Malformed JSON is treated the same as missing config: the event is not sent.
            val jsonObject = try {
                JSONObject(config)
            } catch (e: Exception) {
                DGLog.e(TAG, "$kIaaRevenueDeductionRate is invalid json: ${e.message}")
                return 0f
            }
            // 获取渠道
            val channelRates = jsonObject.findObjectIgnoreCase(channel)
            // The channel is matched ignoring case. A key whose value is not an object also lands
            // here and skips the event.
            if (channelRates == null) {
                DGLog.i(TAG, "channel '$channel' not in $kIaaRevenueDeductionRate, skip iaa_revenue")
                return 0f
            }
            // 获取国家码
            val countryCode = GrowthConfig.getCountryCode()
            // An empty country code skips the lookup and falls through to the 1.0 default.
            if (countryCode.isNotEmpty()) {
                // 获取国家
                val rateValue = channelRates.findFloatIgnoreCase(countryCode)
                // A configured number outside the range still sends the event, at 1, not skipping
                // it. With default bounds, 7 becomes 1, 0 becomes 1, and 0.6 stays 0.6.
                if (rateValue != null) {
                    val rate = limitRate(rateValue)
                    DGLog.i(TAG, "channel=$channel country=$countryCode rate=$rate")
                    return rate
                }
            }
            DGLog.i(TAG, "channel=$channel country '$countryCode' not configured, use 1.0")
            return 1f
        }

    // 相对/比例合法区间 (min, max]：高于最大值、小于等于最小值，以及负数，均兜底为 1。
    private fun limitRate(rate: Float): Float {
        val minRate = iaaRevenueMinRateConfig
        val maxRate = iaaRevenueMaxRateConfig
        // The minimum is excluded and the maximum included. With min 0.5 and max 2, 0.5 gives 1
        // and 2 gives 2. If min is at or above max, every input gives 1.
        return if (rate > maxRate || rate <= minRate) {
            DGLog.i(TAG, "limitRate: input=$rate output=1.0 range=($minRate,$maxRate]")
            1f
        } else {
            DGLog.i(TAG, "limitRate: input=$rate output=$rate range=($minRate,$maxRate]")
            rate
        }
    }

    // 获取广告收益扣缩率配置：
    // 1. 按国家码查 dr_ad_revenue_<国家码>（如 dr_ad_revenue_cn），值大于 0 时使用
    // 2. 否则使用 dr_ad_revenue，默认 1
    private val adRevenueDeductionRateConfig: Float
        get() {
            val countryCode = GrowthConfig.getCountryCode()
            // Country "US" gives the key dr_ad_revenue_us. An empty country gives dr_ad_revenue_
            // followed by nothing.
            val codeKey = "${kAdRevenueDeductionRate}_${countryCode.lowercase(Locale.ROOT)}"
            val codeRate0 = GrowthConfig.getFloatConfig(codeKey, 0f)
            // A country value of 0 or less falls through to the global key. The global value is
            // not checked here, but limitRate later replaces it with 1 if it is out of range.
            if (codeRate0 > 0f) {
                DGLog.i(TAG, " ${countryCode} ${codeKey}: rate=$codeRate0")
                return codeRate0
            }
            val defaultRate = GrowthConfig.getFloatConfig(kAdRevenueDeductionRate, 1f)
            DGLog.i(TAG, "$kAdRevenueDeductionRate: rate=$defaultRate")
            return defaultRate
        }

    // 相对比例合法区间下限，默认为 0，可通过 dr_iaa_revenue_rate_min 覆盖。
    // 返回值不小于 0。
    private val iaaRevenueMinRateConfig: Float
        get() {
            // A negative configured minimum is raised to 0, so limitRate never accepts a rate of 0
            // or below.
            val rate = GrowthConfig.getFloatConfig(kIaaRevenueMinRate, kDefaultIaaRevenueMinRate).coerceAtLeast(0f)
            DGLog.i(TAG, "$kIaaRevenueMinRate: minRate=$rate")
            return rate
        }

    // 相对比例合法区间上限，默认为 5，可通过 dr_iaa_revenue_rate_max 覆盖。
    private val iaaRevenueMaxRateConfig: Float
        get() {
            // The maximum is not clamped. A value below the minimum makes limitRate return 1 for
            // every input.
            val rate = GrowthConfig.getFloatConfig(kIaaRevenueMaxRate, kDefaultIaaRevenueMaxRate)
            DGLog.i(TAG, "$kIaaRevenueMaxRate: maxRate=$rate")
            return rate
        }

    // 读取归因渠道
    private fun getAttributionChannel(): String = GrowthConfig.getAttributionChannel()

    // 忽略大小写查找 key 对应的 JSONObject
    private fun JSONObject.findObjectIgnoreCase(expectedKey: String): JSONObject? {
        // Returns on the first key that matches ignoring case, in the order keys() iterates.
        val target = expectedKey.lowercase(Locale.ROOT)
        val keys = keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val matched = key.lowercase(Locale.ROOT) == target
            if (matched) {
                val value = optJSONObject(key)
                // A matching key with a non-object value ends the search with null, even if
                // another key differing only in case holds an object.
                if (value == null) {
                    DGLog.e(TAG, "key '$key' found but value is not a JSONObject: ${opt(key)}")
                }
                return value
            }
        }
        return null
    }

    // 忽略大小写查找 key 对应的数值（数字或数字字符串）
    private fun JSONObject.findFloatIgnoreCase(expectedKey: String): Float? {
        val target = expectedKey.lowercase(Locale.ROOT)
        val keys = keys()
        while (keys.hasNext()) {
            val key = keys.next()
            if (key.lowercase(Locale.ROOT) != target) continue
            // JSONObject.NULL, booleans and unparseable strings all give null, which the caller
            // turns into the 1.0 default.
            val raw = opt(key) ?: return null
            return when (raw) {
                is Number -> raw.toFloat()
                is String -> raw.toFloatOrNull()
                else -> null
            }
        }
        return null
    }

}
