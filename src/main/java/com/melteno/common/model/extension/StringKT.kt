/*
 * Parses nullable strings into typed values, or into a count-and-TimeUnit pair that convertTime
 * re-expresses in another unit.
 */
package com.melteno.common.model.extension

import java.util.concurrent.TimeUnit

/**
 * Null, unparsable text or another target type yields defaultValue, so "12".convertTo(0) gives 12
 * and "x" gives 0.
 */
inline fun <reified T> String?.convertTo(defaultValue: T): T {
    return try {
        when (T::class) {
            String::class -> this as T? ?: defaultValue
            Int::class -> this?.toIntOrNull() as T? ?: defaultValue
            Double::class -> this?.toDoubleOrNull() as T? ?: defaultValue
            else -> defaultValue
        }
    } catch (e: Exception) {
        defaultValue
    }
}

fun String?.parseTime(): Pair<Int, TimeUnit> {
    val parts = this?.split(" ") ?: emptyList()
    val value = if (parts.isNotEmpty() && parts[0].isNotEmpty()) parts[0].toInt() else 0
    // Unit text must equal a TimeUnit constant name, so "5 HOURS" gives (5, HOURS); a missing or
    // unknown unit becomes MINUTES.
    val unit = if (parts.size > 1) parts[1].trim() else "MINUTES"
    return value to try {
        TimeUnit.valueOf(unit)
    } catch (e: Exception) {
        TimeUnit.MINUTES
    }
}

fun convertTime(time: Pair<Int, TimeUnit>, targetUnit: TimeUnit): Long {
    // Converted through milliseconds first, so finer units are truncated
    return targetUnit.convert(
        TimeUnit.MILLISECONDS.convert(time.first.toLong(), time.second),
        TimeUnit.MILLISECONDS
    )
}
