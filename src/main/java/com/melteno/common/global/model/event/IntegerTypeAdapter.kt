/*
 * Gson adapter that reads a nullable Int from a JSON number or a numeric string; an empty string
 * or a non-integer one such as "1.5" gives null.
 */
package com.melteno.common.global.model.event

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

class IntegerTypeAdapter : TypeAdapter<Int?>() {
    override fun write(out: JsonWriter?, value: Int?) {
        out?.value(value)
    }

    override fun read(reader: JsonReader?): Int? {
        return when (reader?.peek()) {
            JsonToken.NUMBER -> reader?.nextInt()
            JsonToken.STRING -> {
                val value = reader?.nextString()
                if (!value.isNullOrEmpty()) value.toIntOrNull() else null
            }

            else -> {
                // Any other token, even a whole object or array, is consumed so reading continues
                // after it.
                reader?.skipValue()
                null
            }
        }
    }
}
