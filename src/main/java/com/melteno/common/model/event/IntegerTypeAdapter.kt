/*
 * Gson adapter for nullable Int fields. It also accepts numbers sent as strings and turns any
 * other value into null instead of failing.
 */
package com.melteno.common.model.event

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

internal class IntegerTypeAdapter : TypeAdapter<Int?>() {
    override fun write(out: JsonWriter?, value: Int?) {
        out?.value(value)
    }

    override fun read(reader: JsonReader?): Int? {
        if (reader == null) return null
        return when (reader.peek()) {
            // nextInt throws for a fractional value such as 1.5, or for a value outside Int range.
            JsonToken.NUMBER -> reader.nextInt()
            JsonToken.STRING -> {
                val text: String? = reader.nextString()
                // For example, "42" gives 42, while "" or "4x" give null.
                if (text.isNullOrEmpty()) null else text.toIntOrNull()
            }
            else -> {
                // Skipping consumes the unsupported value, including a JSON null, so the reader
                // stays positioned at the next token.
                reader.skipValue()
                null
            }
        }
    }
}
