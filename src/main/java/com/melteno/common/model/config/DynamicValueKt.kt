/*
 * Maps DynamicValues to Ints, and the first element's kind picks the mode; an empty list gives an
 * empty result.
 */
@file:JvmName("DynamicValueKt")

package com.melteno.common.model.config

fun List<DynamicValue>.toIntArray(): List<Int> {
    return firstOrNull()?.let {
        when (it) {
            is DynamicValue.IntValue -> map(DynamicValue::asInt)
            is DynamicValue.ProbabilityIntValue -> {
                // Yields a single Int, and any later element that is not a ProbabilityIntValue
                // fails the cast.
                listOf(random(map { (it as DynamicValue.ProbabilityIntValue).value }).value)
            }
        }
    } ?: emptyList()
}
