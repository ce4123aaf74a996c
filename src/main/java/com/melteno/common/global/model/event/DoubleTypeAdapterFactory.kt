/*
 * Lets Gson read Double values from quoted numbers too: for the Double raw type the factory wraps
 * Gson's next adapter, and the wrapper maps JSON null and blank strings to null, parses other
 * strings, and passes remaining tokens and all writes to that delegate.
 */
package com.melteno.common.global.model.event

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

/**
 * Double构造适配器，如果是数字字符串，转换成双精度浮点数
 */
class DoubleTypeAdapterFactory: TypeAdapterFactory {
    override fun <T> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T>? {
        return if (type.rawType == Double::class.java) {
            // getDelegateAdapter skips this factory, so the wrapped delegate cannot call back into
            // it.
            DoubleTypeAdapter(gson.getDelegateAdapter(this, type as TypeToken<Double?>)) as TypeAdapter<T>
        } else {
            null
        }
    }

    private inner class DoubleTypeAdapter(private val delegate: TypeAdapter<Double?>) :
        TypeAdapter<Double?>() {
        override fun write(out: JsonWriter, value: Double?) {
            delegate.write(out, value)
        }
        override fun read(reader: JsonReader): Double? {
            return when {
                reader.peek() == JsonToken.NULL -> {
                    reader.nextNull()
                    null
                }
                reader.peek() == JsonToken.STRING -> {
                    // 如果是空字符串，返回null
                    val stringValue = reader.nextString().trim()
                    if (stringValue.isEmpty()) null else parseDouble(stringValue)
                }
                else -> delegate.read(reader)
            }
        }

        private fun parseDouble(value: String?): Double? {
            return if (value.isNullOrBlank()) null else value.toDouble()
        }
    }
}
