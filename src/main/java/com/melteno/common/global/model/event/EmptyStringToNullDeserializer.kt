package com.melteno.common.global.model.event

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

class EmptyStringToNullDeserializer : JsonDeserializer<Double?> {
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): Double? {
        return json
            ?.asString
            ?.let {
                it.takeIf { value -> value.isBlank().not() }
            }
            ?.toDouble()
    }

}
