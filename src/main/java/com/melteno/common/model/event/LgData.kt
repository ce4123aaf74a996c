package com.melteno.common.model.event

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * LTV growth goal ("lg"): first-day LTV, the time window it is measured in, and the multiple.
 */
@Parcelize
data class LgData(
    val ltvInFirstDay: Double = 0.0,
    val timeWindow: Int = 0,
    val multiple: Double = 0.0
) : Parcelable

/**
 * LTV growth between two days ("lgr" / "lgr_utc0"): LTV of targetDay over LTV of startDay.
 */
@Parcelize
data class LgrData(
    val startDay: Int = 0,
    val targetDay: Int = 0,
    val multiple: Double = 0.0
) : Parcelable
