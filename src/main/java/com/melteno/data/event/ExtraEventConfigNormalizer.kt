/*
 * Validates one config item's extra event rules and rewrites them in place into a single
 * extra_events object whose values are always count arrays. normalize takes one of two inputs: the
 * extra_events_params rule map, which is turned into extra_events and then removed, or the legacy
 * extra_events map. Both paths send every count through normalizeCount, which relies on
 * validateNonNegativeInt and finiteNumber. Every rejection goes through invalid, which throws with
 * a dotted field path.
 */
package com.melteno.data.event

import com.melteno.common.model.event.ExtraEventRuleIdFactory
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.math.BigDecimal

internal object ExtraEventConfigNormalizer {
    private const val PARAMETER_RULES_FIELD = "extra_events_params"
    /**
     * Only these keys may appear in a parameter rule; any other key is rejected by
     * normalizeParameterRules.
     */
    private val NEW_RULE_FIELDS = setOf("count", "params")

    /**
     * Validates one raw config item and stores parameterized rules in the
     * extra_events field.
     */
    fun normalize(configItem: JsonObject): JsonObject {
        // has is true even for an explicit JSON null, so a null in either field still counts as a
        // conflict.
        if (configItem.has("extra_events") && configItem.has(PARAMETER_RULES_FIELD)) {
            invalid(PARAMETER_RULES_FIELD, "cannot coexist with extra_events in one config item")
        }
        // An explicit null here is a JsonNull rather than a Kotlin null, so it fails the object
        // check instead of being skipped the way a null extra_events is below.
        configItem.get(PARAMETER_RULES_FIELD)?.let { parameterRulesElement ->
            if (!parameterRulesElement.isJsonObject) {
                invalid(PARAMETER_RULES_FIELD, "must be an object")
            }
            // Mutates and returns the caller's object; the rules are validated before the field is
            // removed, so a failure leaves configItem unchanged.
            return configItem.apply {
                val normalizedRules = normalizeParameterRules(parameterRulesElement.asJsonObject)
                remove(PARAMETER_RULES_FIELD)
                add("extra_events", normalizedRules)
            }
        }

        val eventRulesElement = configItem.get("extra_events")
        if (eventRulesElement == null || eventRulesElement.isJsonNull) {
            return configItem
        }
        if (!eventRulesElement.isJsonObject) {
            invalid("extra_events", "must be an object")
        }

        val normalizedRules = JsonObject()
        for ((eventName, countElement) in eventRulesElement.asJsonObject.entrySet()) {
            if (eventName.isBlank()) {
                invalid("extra_events", "event name is empty")
            }
            val path = "extra_events.$eventName"
            // Objects and nulls get a legacy-specific message here before normalizeCount applies
            // its own checks.
            if (!countElement.isJsonPrimitive && !countElement.isJsonArray) {
                invalid(path, "legacy format must be Int or array")
            }
            // A bare count is wrapped, so {"open": 2} becomes {"open": [2]}.
            normalizedRules.add(eventName, normalizeCount(countElement, path))
        }
        configItem.add("extra_events", normalizedRules)
        return configItem
    }

    private fun normalizeParameterRules(parameterRules: JsonObject): JsonObject {
        val normalizedRules = JsonObject()
        for ((eventName, ruleElement) in parameterRules.entrySet()) {
            var targetName = eventName
            if (eventName.isBlank()) {
                invalid(PARAMETER_RULES_FIELD, "event name is empty")
            }
            val path = "$PARAMETER_RULES_FIELD.$eventName"
            if (!ruleElement.isJsonObject) {
                invalid(path, "must be a rule object")
            }
            val rule = ruleElement.asJsonObject
            // Only the first unknown key is reported.
            val unknownFields = rule.entrySet().map { it.key }.filterNot(NEW_RULE_FIELDS::contains)
            if (unknownFields.isNotEmpty()) {
                invalid("$path.${unknownFields.first()}", "unknown field")
            }
            // An explicit null count passes this check but is then rejected by normalizeCount.
            val countElement = rule.get("count") ?: invalid("$path.count", "is required")
            val parametersElement = when {
                !rule.has("params") -> JsonObject()
                !rule.get("params").isJsonObject -> invalid("$path.params", "must be an object")
                else -> rule.getAsJsonObject("params")
            }
            // A missing or empty params object keeps the plain event name as the key, so a rule
            // with params {} lands under the same key as one without params.
            if (parametersElement.size() != 0) {
                targetName = try {
                    ExtraEventRuleIdFactory.create(eventName, parametersElement).id
                } catch (exception: IllegalArgumentException) {
                    invalid(
                        path,
                        exception.message ?: "invalid params",
                    )
                }
            }

            normalizedRules.add(targetName, normalizeCount(countElement, "$path.count"))
        }
        return normalizedRules
    }

    /**
     * A single number becomes a one-element array; a valid array is returned as the same instance
     * after checking.
     */
    private fun normalizeCount(value: JsonElement, path: String): JsonArray {
        if (value.isJsonPrimitive) {
            validateNonNegativeInt(value, path)
            return JsonArray().apply { add(value) }
        }
        if (!value.isJsonArray) {
            invalid(path, "must be Int or a non-empty array")
        }

        val countArray = value.asJsonArray
        if (countArray.size() == 0) {
            invalid(path, "array must not be empty")
        }
        // The emptiness check above matters because all is true on an empty array for both tests.
        // Arrays must be all numbers like [1, 3] or all pairs like [[1, 0.7], [3, 0.3]].
        val usesPlainCounts = countArray.all { it.isJsonPrimitive }
        val usesProbabilityItems = countArray.all { it.isJsonArray }
        if (!usesPlainCounts && !usesProbabilityItems) {
            invalid(path, "array items must use one consistent count format")
        }
        if (usesPlainCounts) {
            countArray.forEachIndexed { index, element ->
                validateNonNegativeInt(element, "$path[$index]")
            }
            return countArray
        }

        var probabilityTotal = BigDecimal.ZERO
        countArray.forEachIndexed { index, element ->
            val item = element.asJsonArray
            if (item.size() != 2) {
                invalid("$path[$index]", "probability item must be [count, probability]")
            }
            validateNonNegativeInt(item[0], "$path[$index][0]")
            val probability = finiteNumber(item[1], "$path[$index][1]")
            if (probability < BigDecimal.ZERO) {
                invalid("$path[$index][1]", "probability must not be negative")
            }
            probabilityTotal += probability
        }
        // Single probabilities may be zero but not all of them: [[1, 0], [2, 0.5]] passes with
        // total 0.5, [[1, 0], [2, 0]] fails. The total need not equal 1.
        if (probabilityTotal <= BigDecimal.ZERO) {
            invalid(path, "total probability must be greater than 0")
        }
        return countArray
    }

    private fun validateNonNegativeInt(value: JsonElement, path: String) {
        val number = finiteNumber(value, path)
        // Stripping zeros makes 2.0 scale 0 and accepted, while 2.5 keeps scale 1 and is rejected.
        if (number.stripTrailingZeros().scale() > 0) {
            invalid(path, "must be an integer")
        }
        // Bounds are inclusive: 0 and 2147483647 pass, -1 and 2147483648 fail.
        if (number < BigDecimal.ZERO || number > BigDecimal(Int.MAX_VALUE)) {
            invalid(path, "must be between 0 and ${Int.MAX_VALUE}")
        }
    }

    private fun finiteNumber(value: JsonElement, path: String): BigDecimal {
        // Numeric strings such as "3" are rejected because only JSON number primitives qualify.
        if (!value.isJsonPrimitive || !value.asJsonPrimitive.isNumber) {
            invalid(path, "must be a number")
        }
        // Text that is not a decimal literal, such as NaN or Infinity, parses to null and is
        // reported as non-finite.
        return value.asString.toBigDecimalOrNull()
            ?: invalid(path, "must be a finite number")
    }

    /**
     * Returning Nothing lets calls stand as expressions in elvis and when branches.
     */
    private fun invalid(path: String, reason: String): Nothing {
        throw InvalidExtraEventConfigException(path, reason)
    }
}
