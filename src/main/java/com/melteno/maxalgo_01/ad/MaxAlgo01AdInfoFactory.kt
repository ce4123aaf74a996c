/*
 * Builds one DGAdInfo from a MaxAd and an AlgoAdUnit. It first decides whether the configured
 * revenue value or the ad's own revenue supplies the ecpm, revenue and currency. It then copies
 * the ad's identifiers, creative and DSP fields, and tags the extras with the revenue source and a
 * "max_"-prefixed unit key. The object holds no state.
 */
package com.melteno.maxalgo_01.ad

import android.os.Bundle
import com.applovin.mediation.MaxAd
import com.melteno.googlead.common.model.DGAdInfo
import com.melteno.googlead.common.model.DGAdMedian
import com.melteno.googlead.common.model.DGAdPlatform
import com.melteno.googlead.common.utils.DGAdUtil
import com.melteno.maxalgo_01.model.AlgoAdUnit

/**
 * 标准化广告信息构造工厂。
 *
 * 统一构建 DGAdInfo，消除重复的媒体网络映射和收益字段赋值。
 */
object MaxAlgo01AdInfoFactory {

    /**
     * 从 SDK MaxAd 数据 + 算法配置构建 DGAdInfo。
     *
     * 收益财务字段优先使用算法配置的值（大于 0 时使用），否则取 MaxAd 自身收益。
     */
    fun create(
        adUnit: AlgoAdUnit,
        maxAd: MaxAd,
        token: String,
        transactionId: String?,
        revenueValue: Double,
        revenueCurrency: String,
        revenueSource: String = "Max",
        cacheTime : Long,
    ): DGAdInfo {
        // Only a configured value above zero is used, and it is read as a per-thousand eCPM. A
        // value of zero or below falls back to maxAd.revenue, which is read as per-impression
        // revenue.
        val valueApplied = revenueValue > 0.0
        val ecpm = if (valueApplied) revenueValue else maxAd.revenue * 1000
        // For example, a revenueValue of 2.5 gives an ecpm of 2.5 and revenue of 0.0025 in
        // revenueCurrency. A revenueValue of 0 with maxAd.revenue of 0.003 gives an ecpm of 3.0
        // and revenue of 0.003 in "USD".
        val revenue = if (valueApplied) revenueValue * 0.001 else maxAd.revenue
        // The mapped platform feeds both the platform field and the isSubs calculation below.
        val channel = DGAdUtil.stringToPlatform(maxAd.networkName)
        // The DGAdInfo isSubs flag depends only on the channel and is false for Google or
        // Facebook. It is separate from the local valueApplied.
        return DGAdInfo(
            platform = channel,
            networkName = maxAd.networkName,
            adType = adUnit.format,
            adGrade = adUnit.tier,
            ecpm = ecpm,
            revenue = revenue,
            currency = if (valueApplied) revenueCurrency else "USD",
            unitId = maxAd.adUnitId,
            networkUnitId = maxAd.networkPlacement,
            adMedian = DGAdMedian.Max,
            token = token,
            transactionId = transactionId ?: "",
            adReviewCreativeId = maxAd.adReviewCreativeId,
            adWaterfallTestName = maxAd.waterfall?.testName,
            creativeId = maxAd.creativeId,
            adDspName = maxAd.dspName,
            adDspId = maxAd.dspId,
            cacheTime = cacheTime,
            responseExtras = Bundle().apply {
                putString("revenueSource", revenueSource)
                // The key is "max_" followed by adUnit.key, so a key of "inter_h1" yields
                // "max_inter_h1".
                putString("dg_request_cache_ad_unit_name", "max_" + adUnit.key)
            },
            isSubs = !with(DGAdUtil) { channel.isGoogle() } && channel != DGAdPlatform.Facebook,
        )
    }
}
