/*
 * Gson type adapter for LgData. Reading accepts a positional array or an object with named fields.
 * Writing always produces the object form, so a round trip turns an array into an object. A null
 * value is written and read as JSON null.
 */
package com.melteno.common.model.config

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import com.melteno.common.model.event.LgData

/**
 * "lg" as [ltvInFirstDay, timeWindow, multiple] or as an object with those names.
 */
class LGDataAdapter : TypeAdapter<LgData>() {
    override fun write(out: JsonWriter, value: LgData?) {
        if (value == null) {
            out.nullValue()
            return
        }
        out.beginObject()
        out.name("ltvInFirstDay").value(value.ltvInFirstDay)
        // timeWindow is written as a whole number, not a double.
        out.name("timeWindow").value(value.timeWindow.toLong())
        out.name("multiple").value(value.multiple)
        out.endObject()
    }

    override fun read(reader: JsonReader): LgData? {
        return when (reader.peek()) {
            JsonToken.NULL -> { reader.nextNull(); null }
            JsonToken.BEGIN_ARRAY -> {
                reader.beginArray()
                val values = mutableListOf<Double>()
                // Every element is read as a double, so the window comes in as, say, 30.0 and is
                // cut to an int below.
                while (reader.hasNext()) values.add(reader.nextDouble())
                reader.endArray()
                // Missing positions default to 0, so [1.5] gives LgData(1.5, 0, 0.0); elements
                // past the third are read and ignored.
                LgData(values.getOrElse(0) { 0.0 }, values.getOrElse(1) { 0.0 }.toInt(), values.getOrElse(2) { 0.0 })
            }
            else -> {
                var ltv = 0.0
                var window = 0
                var multiple = 0.0
                reader.beginObject()
                // Names may come in any order; missing ones stay 0 and unknown ones are skipped
                // instead of failing the read.
                while (reader.hasNext()) {
                    when (reader.nextName()) {
                        "ltvInFirstDay" -> ltv = reader.nextDouble()
                        "timeWindow" -> window = reader.nextInt()
                        "multiple" -> multiple = reader.nextDouble()
                        else -> reader.skipValue()
                    }
                }
                reader.endObject()
                LgData(ltv, window, multiple)
            }
        }
    }
}
