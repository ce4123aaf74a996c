/*
 * Lets Gson read primitive double fields leniently: JSON null and blank strings give null, numeric
 * strings such as " 2.5 " are trimmed and parsed, and other tokens go to Gson's own double
 * adapter. For any other type create returns null, so Gson tries its next factory. Writes pass
 * straight to the delegate.
 */
package com.melteno.common.model.config

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

class DoubleTypeAdapterFactory : TypeAdapterFactory {

    override fun <T> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T>? {
        return if (type.rawType == Double::class.javaPrimitiveType) {
            // getDelegateAdapter skips this factory, so the delegate is the adapter Gson would use
            // otherwise, not this one again.
            val delegateAdapter = gson.getDelegateAdapter(this, type) as TypeAdapter<Double>
            DoubleTypeAdapter(delegateAdapter) as TypeAdapter<T>
        } else {
            null
        }
    }

    private inner class DoubleTypeAdapter(
        private val delegate: TypeAdapter<Double>
    ) : TypeAdapter<Double>() {

        override fun write(out: JsonWriter, value: Double?) {
            delegate.write(out, value)
        }

        override fun read(`in`: JsonReader): Double? {
            if (`in`.peek() == JsonToken.NULL) {
                `in`.nextNull()
                return null
            }

            if (`in`.peek() == JsonToken.STRING) {
                val value = `in`.nextString().trim()
                if (value.isEmpty()) {
                    return null
                }
                return parseDouble(value)
            }

            return delegate.read(`in`)
        }

        private fun parseDouble(value: String): Double? {
            if (value.isBlank()) return null
            return value.toDouble()
        }

    }
}
