/*
 * Closed set of typed expected values that a rule can hold for one event parameter: a decimal
 * number, a string or a boolean.
 */
package com.melteno.common.model.event

import java.math.BigDecimal

sealed interface ExtraEventParamValue {
    data class NumberValue(val value: BigDecimal) : ExtraEventParamValue

    data class StringValue(val value: String) : ExtraEventParamValue

    data class BooleanValue(val value: Boolean) : ExtraEventParamValue
}
