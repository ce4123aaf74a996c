/*
 * Holds payment statistics read from JSON by Gson, with each property bound to a snake_case key by
 * @SerializedName, so renaming a Kotlin property is safe but changing a key string breaks parsing
 * of that value.
 */
package com.melteno.engage.te.model

import com.google.gson.annotations.SerializedName

/**
 * Counts that are totals, maxima or per-period values are Int, while averages of counts are Float
 * because they can be fractional: 10 payments over the latest 7 days average about 1.43 per day.
 */
data class TEPayAnalyticsData(
    @SerializedName("total_paid_amount")
    val totalPaidAmount: Float,

    @SerializedName("total_paid_num")
    val totalPaidNum: Int,

    @SerializedName("max_paid_amount_day")
    val maxPaidAmountDay: Float,

    @SerializedName("max_paid_num_day")
    val maxPaidNumDay: Int,

    @SerializedName("avg_paid_amount_day")
    val avgPaidAmountDay: Float,

    @SerializedName("avg_paid_num_day")
    val avgPaidNumDay: Float,

    @SerializedName("paid_amount_cur_day")
    val paidAmountCurDay: Float,

    @SerializedName("paid_num_cur_day")
    val paidNumCurDay: Int,

    @SerializedName("max_paid_amount_week")
    val maxPaidAmountWeek: Float,

    @SerializedName("max_paid_num_week")
    val maxPaidNumWeek: Int,

    @SerializedName("avg_paid_amount_week")
    val avgPaidAmountWeek: Float,

    @SerializedName("avg_paid_num_week")
    val avgPaidNumWeek: Float,

    @SerializedName("paid_amount_cur_week")
    val paidAmountCurWeek: Float,

    @SerializedName("paid_num_cur_week")
    val paidNumCurWeek: Int,

    @SerializedName("paid_amount_latest_7_day")
    val paidAmountLatest7Day: Float,

    @SerializedName("paid_num_latest_7_day")
    val paidNumLatest7Day: Int,

    @SerializedName("avg_paid_amount_latest_7_day")
    val avgPaidAmountLatest7Day: Float,

    @SerializedName("avg_paid_num_latest_7_day")
    val avgPaidNumLatest7Day: Float,

    @SerializedName("avg_paid_per_time_latest_7_day")
    val avgPaidPerTimeLatest7Day: Float
)
