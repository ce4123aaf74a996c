/*
 * Builds parameter rules from JSON, encodes each one into a self-describing string id, and decodes
 * such ids back into rules. create validates and normalizes the params, then writes them with the
 * event name as a canonical JSON object. It hex-encodes that object's UTF-8 bytes after a fixed
 * prefix. decode reverses these steps and rebuilds the typed values, returning null on malformed
 * input. Because create sorts the names and normalizes the numbers, equal rules yield the same id.
 */
package com.melteno.common.model.event

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.math.BigDecimal

internal object ExtraEventRuleIdFactory {
    private const val PREFIX = "__aems_ta_rule_v1__"
    private const val TYPE_NUMBER = "number"
    private const val TYPE_STRING = "string"
    private const val TYPE_BOOLEAN = "boolean"
    private val HEX_CHARS = "0123456789abcdef".toCharArray()

    /**
     * Only the prefix is checked, so the body may still fail to decode.
     */
    fun isRuleId(value: String): Boolean = value.startsWith(PREFIX)

    // The rule id is the prefix followed by the hex-encoded canonical JSON of the rule.
    fun create(eventName: String, params: JsonObject): ExtraEventRule {
        require(eventName.isNotBlank()) { "event name is empty" }
        require(params.size() > 0) { "params is empty" }

        val normalized = linkedMapOf<String, ExtraEventParamValue>()
        // Sorting by name makes the id independent of input key order, so {b:1,a:2} and {a:2,b:1}
        // give one id. The linked map keeps that sorted order for the JSON.
        params.entrySet().sortedBy { it.key }.forEach { (rawName, element) ->
            require(rawName.isNotBlank()) { "param name is empty" }
            // JsonNull, arrays and nested objects are rejected with IllegalArgumentException,
            // which create lets propagate to its caller.
            require(element != null && !element.isJsonNull && element.isJsonPrimitive) {
                "params.$rawName must be Number, String or Boolean"
            }
            normalized[rawName] = normalizeValue(element.asJsonPrimitive, "params.$rawName")
        }

        val canonicalJson = toCanonicalJson(eventName, normalized).toString()
        val bytes = canonicalJson.toByteArray(Charsets.UTF_8)
        return ExtraEventRule(
            id = ExtraEventRuleId(PREFIX + bytes.toHex()).value,
            eventName = eventName,
            params = normalized
        )
    }

    fun decode(value: String): ExtraEventRule? {
        if (!isRuleId(value)) return null
        // Exceptions from parsing, from casts such as asJsonObject, from BigDecimal or from
        // toBooleanStrict are caught here and become null. The bare returns inside exit decode
        // directly.
        return runCatching {
            val body = value.removePrefix(PREFIX)
            val bytes = body.hexToByteArray() ?: return null
            val json = JsonParser.parseString(bytes.toString(Charsets.UTF_8)).asJsonObject
            val eventName = json.get("event")?.asString ?: return null
            if (eventName.isBlank()) return null
            val paramsArray = json.getAsJsonArray("params") ?: return null
            if (paramsArray.size() == 0) return null

            val params = linkedMapOf<String, ExtraEventParamValue>()
            paramsArray.forEach { element ->
                val item = element.asJsonObject
                val name = item.get("name")?.asString ?: return null
                // An empty or repeated name invalidates the whole id rather than letting a later
                // entry overwrite an earlier one.
                if (name.isBlank() || params.containsKey(name)) return null
                val type = item.get("type")?.asString ?: return null
                val rawValue = item.get("value")?.asString ?: return null
                val value = when (type) {
                    TYPE_NUMBER -> ExtraEventParamValue.NumberValue(BigDecimal(rawValue))
                    TYPE_STRING -> ExtraEventParamValue.StringValue(rawValue)
                    // Only the exact texts true and false are accepted; any other text throws and
                    // so yields null.
                    TYPE_BOOLEAN -> ExtraEventParamValue.BooleanValue(rawValue.toBooleanStrict())
                    else -> return null
                }
                params[name] = value
            }

            // The id is the given string as is, not a re-encoding of the parsed rule.
            ExtraEventRule(
                id = ExtraEventRuleId(value).value,
                eventName = eventName,
                params = params
            )
        }.getOrNull()
    }

    private fun normalizeValue(value: JsonPrimitive, path: String): ExtraEventParamValue {
        return when {
            value.isBoolean -> ExtraEventParamValue.BooleanValue(value.asBoolean)
            value.isNumber -> ExtraEventParamValue.NumberValue(normalizeNumber(value.asString, path))
            value.isString -> ExtraEventParamValue.StringValue(value.asString)
            else -> throw IllegalArgumentException("$path must be Number, String or Boolean")
        }
    }

    /**
     * Throws for text that is not a valid decimal, and names the offending param through path.
     */
    private fun normalizeNumber(value: String, path: String): BigDecimal {
        val decimal = value.toBigDecimalOrNull()
            ?: throw IllegalArgumentException("$path must be a finite number")
        // 0.00 and 0 map to one ZERO value. Other values lose trailing zeros, so 1.50 becomes 1.5
        // and equal numbers produce equal ids.
        return if (decimal.compareTo(BigDecimal.ZERO) == 0) {
            BigDecimal.ZERO
        } else {
            decimal.stripTrailingZeros()
        }
    }

    private fun toCanonicalJson(
        eventName: String,
        params: Map<String, ExtraEventParamValue>
    ): JsonObject {
        return JsonObject().apply {
            addProperty("event", eventName)
            add(
                "params",
                JsonArray().apply {
                    params.forEach { (name, value) ->
                        add(
                            JsonObject().apply {
                                addProperty("name", name)
                                when (value) {
                                    is ExtraEventParamValue.NumberValue -> {
                                        addProperty("type", TYPE_NUMBER)
                                        // toPlainString avoids exponent form: 100 is held as 1E+2
                                        // after stripping but is written as 100.
                                        addProperty("value", value.value.toPlainString())
                                    }

                                    is ExtraEventParamValue.StringValue -> {
                                        addProperty("type", TYPE_STRING)
                                        addProperty("value", value.value)
                                    }

                                    is ExtraEventParamValue.BooleanValue -> {
                                        addProperty("type", TYPE_BOOLEAN)
                                        // Every value is written as a string, so decode reads each
                                        // one with asString and then converts it by its type tag.
                                        addProperty("value", value.value.toString())
                                    }
                                }
                            }
                        )
                    }
                }
            )
        }
    }

    private fun ByteArray.toHex(): String {
        val result = CharArray(size * 2)
        forEachIndexed { index, byte ->
            val value = byte.toInt() and 0xFF
            // Each byte becomes two lowercase hex digits, high nibble first. For example, -1 masks
            // to 255 and gives ff, and 0x4A gives 4a.
            result[index * 2] = HEX_CHARS[value ushr 4]
            result[index * 2 + 1] = HEX_CHARS[value and 0x0F]
        }
        return String(result)
    }

    private fun String.hexToByteArray(): ByteArray? {
        // A string of odd length cannot form whole bytes.
        if (length % 2 != 0) return null
        val result = ByteArray(length / 2)
        var index = 0
        while (index < length) {
            val high = Character.digit(this[index], 16)
            val low = Character.digit(this[index + 1], 16)
            // Character.digit returns -1 for a non-hex char, so one bad char rejects the whole
            // string.
            if (high < 0 || low < 0) return null
            // For "4a", high is 4 and low is 10, which gives 0x4A.
            result[index / 2] = ((high shl 4) or low).toByte()
            index += 2
        }
        return result
    }
}
