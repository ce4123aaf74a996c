/*
 * Holds the algorithm settings for each ad format, with each field defaulting to an
 * AlgoAdTypeConfig built for its matching DGAdType.
 */
package com.melteno.maxalgo_01.config

import com.melteno.googlead.common.model.DGAdType

data class MaxAlgo01Config(
    /**
     * 激励视频广告配置
     * 分别为激励视频和插屏广告提供独立的配置空间。
     */
    val rewardedVideoConfig: AlgoAdTypeConfig = AlgoAdTypeConfig(DGAdType.RewardedVideo),
    val interstitialConfig: AlgoAdTypeConfig = AlgoAdTypeConfig(DGAdType.Interstitial),

)
