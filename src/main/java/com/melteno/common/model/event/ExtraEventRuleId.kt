/*
 * Wraps a rule id string in a value class without further checks.
 */
package com.melteno.common.model.event

@JvmInline
internal value class ExtraEventRuleId(val value: String)
