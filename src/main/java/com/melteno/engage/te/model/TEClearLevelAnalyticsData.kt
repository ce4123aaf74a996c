package com.melteno.engage.te.model

import com.google.gson.annotations.SerializedName

/**
 * Clear level analytics data
 */
data class TEClearLevelAnalyticsData(
    @SerializedName("total_clearlevel")
    val totalClearLevel: Int,
    
    @SerializedName("total_levelconsume_factual")
    val totalLevelConsume: Int,
    
    @SerializedName("max_clearlevel_day")
    val maxClearLevelDay: Int,
    
    @SerializedName("max_levelconsume_day")
    val maxLevelConsumeDay: Int,
    
    @SerializedName("avg_clearlevel_day")
    val avgClearLevelDay: Float,
    
    @SerializedName("avg_levelconsume_day")
    val avgLevelConsumeDay: Float,
    
    @SerializedName("clearlevel_cur_day")
    val clearLevelCurDay: Int,
    
    @SerializedName("levelconsume_cur_day")
    val levelConsumeCurDay: Int,
    
    @SerializedName("max_clearlevel_week")
    val maxClearLevelWeek: Int,
    
    @SerializedName("max_levelconsume_week")
    val maxLevelConsumeWeek: Int,
    
    @SerializedName("avg_clearlevel_week")
    val avgClearLevelWeek: Float,
    
    @SerializedName("avg_levelconsume_week")
    val avgLevelConsumeWeek: Float,
    
    @SerializedName("clearlevel_cur_week")
    val clearLevelCurWeek: Int,
    
    @SerializedName("levelconsume_cur_week")
    val levelConsumeCurWeek: Int,
    
    @SerializedName("clearlevel_latest_7_day")
    val clearLevelLatest7Day: Int,
    
    @SerializedName("levelconsume_latest_7_day")
    val levelConsumeLatest7Day: Int,
    
    @SerializedName("avg_clearlevel_latest_7_day")
    val avgClearLevelLatest7Day: Float,
    
    @SerializedName("avg_levelconsume_latest_7_day")
    val avgLevelConsumeLatest7Day: Float
)
