/*
 * A Gson deserializer that turns a JSON value into a Double, with blank strings becoming null.
 */
package com.melteno.common.model.config

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement

import java.lang.reflect.Type

class EmptyStringToNullDeserializer : JsonDeserializer<Double> {
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): Double? {
        val str = json?.asString
        return if (str != null) {
            if (str.isBlank()) {
                null
            } else {
                str.toDouble()
            }
        } else {
            null
        }
    }
}
