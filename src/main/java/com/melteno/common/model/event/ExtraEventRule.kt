/*
 * Holds one rule for an event as a map of expected parameter values, and tests a map of actual
 * parameters against it. Every expected parameter must be present in the actual map and must
 * satisfy its value.
 */
package com.melteno.common.model.event

import java.math.BigDecimal

internal data class ExtraEventRule(
    val id: String,
    val eventName: String,
    val params: Map<String, ExtraEventParamValue>
) {
    // Number params match when the actual value is at least the expected one; others need equality.
    fun matches(actualParams: Map<String, Any?>?): Boolean {
        // A rule without params accepts any input, even a null map.
        if (params.isEmpty()) return true
        return params.all { (name, expected) ->
            if (actualParams?.containsKey(name) != true) return@all false
            val actual = actualParams?.get(name)
            when (expected) {
                is ExtraEventParamValue.NumberValue ->
                    (actual as? Number)?.toFiniteBigDecimal()?.let { it >= expected.value } == true

                is ExtraEventParamValue.StringValue -> actual is String && actual == expected.value
                is ExtraEventParamValue.BooleanValue -> actual is Boolean && actual == expected.value
            }
        }
    }
}

/**
 * Converts through the number's decimal string, so the Double 0.1 compares as 0.1 and not as its
 * binary expansion. NaN and infinities give null, so they never match.
 */
private fun Number.toFiniteBigDecimal(): BigDecimal? {
    if ((this is Double && (isInfinite() || isNaN())) ||
        (this is Float && (isInfinite() || isNaN()))
    ) {
        return null
    }
    return toString().toBigDecimalOrNull()
}
