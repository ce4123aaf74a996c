/*
 * Gson deserializer that reads a count either as a plain number or as a two-element [count,
 * probability] array and wraps it in the matching DynamicValue.
 */
package com.melteno.common.model.config

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import java.lang.reflect.Type

/**
 * A number gives an IntValue; a [count, probability] pair gives a ProbabilityIntValue.
 */
class DynamicIntValueDeserializer : JsonDeserializer<DynamicValue> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): DynamicValue {
        if (json.isJsonPrimitive) return DynamicValue.IntValue(json.asInt)
        // Arrays of any other length, and objects, fall through to the exception.
        if (json.isJsonArray && json.asJsonArray.size() == 2) {
            val pair = json.asJsonArray
            return DynamicValue.ProbabilityIntValue(ProbabilityValue(pair[0].asInt, pair[1].asDouble))
        }
        throw JsonParseException("count must be Int or [count, probability]: $json")
    }
}
