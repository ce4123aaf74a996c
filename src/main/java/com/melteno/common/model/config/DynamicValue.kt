/*
 * Wraps an Int directly or inside a ProbabilityValue, and asInt unwraps either kind to the Int.
 */
package com.melteno.common.model.config

sealed class DynamicValue {
    data class IntValue(val value: Int) : DynamicValue()
    data class ProbabilityIntValue(val value: ProbabilityValue<Int>) : DynamicValue()

    fun asInt(): Int {
        return when (this) {
            is IntValue -> value
            is ProbabilityIntValue -> value.value
        }
    }
}
