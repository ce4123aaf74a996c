/*
 * Builds DGAdInfo records from MAX ad callbacks and grades each one by eCPM against thresholds
 * from the shared maxConfigParse. createAdInfo copies the ad's identity and network fields, picks
 * the revenue figures, and then passes the resulting ecpm to getAdGrade. maxConfigParse is global
 * mutable state, so it must be assigned before ads load, or grading falls back to Middle.
 */
package com.melteno.strategy.max.utils

import android.os.Bundle
import com.applovin.mediation.MaxAd
import com.melteno.googlead.common.model.DGAdGrade
import com.melteno.googlead.common.model.DGAdInfo
import com.melteno.googlead.common.model.DGAdMedian
import com.melteno.googlead.common.model.DGAdPlatform
import com.melteno.googlead.common.model.DGAdType
import com.melteno.googlead.common.utils.DGAdUtil
import com.melteno.strategy.max.parse.MaxConfigParse

object MaxUtils {

    /**
     * While this is null, getAdGrade returns Middle for every ad type.
     */
    var maxConfigParse: MaxConfigParse? = null

    fun createAdInfo(
        maxAd: MaxAd,
        token: String,
        dgAdType: DGAdType,
        transactionId: String,
        revenueValue: Double,
        revenueCurrency: String,
        revenueSource: String,
        cacheTime: Long = 0
    ): DGAdInfo {
        return DGAdInfo().also {
            it.token = token
            it.transactionId = transactionId
            it.adType = dgAdType
            it.platform = DGAdUtil.stringToPlatform(maxAd.networkName)
            it.networkName = maxAd.networkName
            it.unitId = maxAd.adUnitId
            it.networkUnitId = maxAd.networkPlacement
            // USD is the default and is replaced only when a positive revenueValue supplies its
            // own currency.
            it.currency = "USD"
            it.adMedian = DGAdMedian.Max
            it.cacheTime = cacheTime

            // Max 带来的参数
            it.adDspId = maxAd.dspId
            it.adDspName = maxAd.dspName
            it.adReviewCreativeId = maxAd.adReviewCreativeId
            maxAd.waterfall?.let { waterfall ->
                it.adWaterfallTestName = waterfall.testName
            }
            it.creativeId = maxAd.creativeId
            it.responseExtras = Bundle().also { extra ->
                extra.putString("revenueSource", revenueSource)
            }

            // A positive revenueValue is treated as an eCPM, so 2.5 gives ecpm 2.5 and revenue
            // 0.0025. Otherwise maxAd.revenue is treated as a per-impression amount, so 0.003
            // gives ecpm 3.0.
            if (revenueValue > 0) {
                it.currency = revenueCurrency
                it.ecpm = revenueValue
                it.revenue = revenueValue.times(0.001)
            } else {
                it.ecpm = maxAd.revenue.times(1000)
                it.revenue = maxAd.revenue
            }

            // Both branches above assign ecpm, so the non-null assertion holds here.
            it.adGrade = getAdGrade(dgAdType, it.ecpm!!)

            // With an unresolved platform, isSubs is left unset.
            it.platform?.let { p ->
                it.isSubs = !with(DGAdUtil) { p.isGoogle() } && p != DGAdPlatform.Facebook
            }
        }
    }

    /**
     * Builds a bare record for A/B waterfall tracking, with no platform, revenue, grade or network
     * fields.
     */
    fun createABTestAdInfo(token: String, waterfallTestName: String, unitId: String, adType: DGAdType): DGAdInfo {
        return DGAdInfo().also {
            it.adWaterfallTestName = waterfallTestName
            it.token = token
            it.unitId = unitId
            it.adType = adType
        }
    }

    /**
     * Checks the High threshold first and then Middle, and each threshold is the floor price times
     * its percentage, with inclusive bounds. For example, a banner high floor of 10 with pct 0.8
     * gives a threshold of 8, so an ecpm of 9 is High. Ad types other than the three listed are
     * always Middle.
     */
    private fun getAdGrade(adType: DGAdType, ecpm: Double): DGAdGrade {
        if (maxConfigParse == null) {
            return DGAdGrade.Middle
        }
        when (adType) {
            DGAdType.Banner -> {
                if (ecpm >= maxConfigParse!!.getBannerHighFloorPrice() * maxConfigParse!!.getBannerHighPricePct()) {
                    return DGAdGrade.High
                } else if (ecpm >= maxConfigParse!!.getBannerMiddleFloorPrice() * maxConfigParse!!.getBannerMiddlePricePct()) {
                    return DGAdGrade.Middle
                } else {
                    return DGAdGrade.Low
                }
            }
            DGAdType.Interstitial -> {
                if (ecpm >= maxConfigParse!!.getFsHighFloorPrice() * maxConfigParse!!.getFsHighPricePct()) {
                    return DGAdGrade.High
                } else if (ecpm >= maxConfigParse!!.getFsMiddleFloorPrice() * maxConfigParse!!.getFsMiddlePricePct()) {
                    return DGAdGrade.Middle
                } else {
                    return DGAdGrade.Low
                }
            }
            DGAdType.RewardedVideo -> {
                if (ecpm >= maxConfigParse!!.getRvHighFloorPrice() * maxConfigParse!!.getRvHighPricePct()) {
                    return DGAdGrade.High
                } else if (ecpm >= maxConfigParse!!.getRvMiddleFloorPrice() * maxConfigParse!!.getRvMiddlePricePct()) {
                    return DGAdGrade.Middle
                } else {
                    return DGAdGrade.Low
                }
            }
            else -> {
                return DGAdGrade.Middle
            }
        }
    }

}
