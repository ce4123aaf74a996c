package com.melteno.engage.te.model

import com.google.gson.annotations.SerializedName

/**
 * Ads revenue analytics data
 */
data class TEAdsRevenueData(
    @SerializedName("total_ads_revenue")
    val totalAdsRevenue: Double,
    
    @SerializedName("max_ads_revenue_day")
    val maxAdsRevenueDay: Double,
    
    @SerializedName("avg_ads_revenue_day")
    val avgAdsRevenueDay: Double,
    
    @SerializedName("ads_revenue_cur_day")
    val adsRevenueCurDay: Double,
    
    @SerializedName("max_ads_revenue_week")
    val maxAdsRevenueWeek: Double,
    
    @SerializedName("avg_ads_revenue_week")
    val avgAdsRevenueWeek: Double,
    
    @SerializedName("ads_revenue_cur_week")
    val adsRevenueCurWeek: Double,
    
    @SerializedName("ads_revenue_latest_7_day")
    val adsRevenueLatest7Day: Double,
    
    @SerializedName("avg_ads_revenue_latest_7_day")
    val avgAdsRevenueLatest7Day: Double
)
