/*
 * Mutable record of one ad's source, format and earnings; every field except isSubs is nullable
 * and defaults to null, but cacheTime defaults to 0 and isSubs to false.
 */
package com.melteno.googlead.common.model

import android.os.Bundle

/**
 * As a data class, equals and copy cover every field, and copy shares the same Bundle reference in
 * responseExtras rather than cloning it.
 */
data class DGAdInfo(
    var platform: DGAdPlatform? = null,
    var networkName: String? = null,//广告网络名称
    var adType: DGAdType? = null,//广告形式:
    var adGrade: DGAdGrade? = null,//广告等级
    var ecpm: Double? = null,//成本
    var revenue: Double? = null,//收益：
    var revenuePrecision: String? = null,//精度类型:
    var currency: String? = null,//货币:
    @Deprecated("no use")
    var responseId: String? = null,
    var unitId: String? = null,//谷歌广告单元ID:
    var networkUnitId: String? = null,//聚合广告单元ID
    var adMedian: DGAdMedian? = null,//聚合平台名:
    var token: String? = null,
    var transactionId: String? = null,
    var adReviewCreativeId: String? = null,
    var adWaterfallTestName: String? = null,
    var creativeId: String? = null,
    var adDspName: String? = null,
    var adDspId: String? = null,
    var cacheTime: Long? = 0,
    var responseExtras: Bundle? = null,
    var isSubs: Boolean = false
)
