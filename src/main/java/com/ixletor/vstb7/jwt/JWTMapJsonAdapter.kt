/*
 * Converts a JSON object to and from a string-keyed map with Moshi. Reading takes each member's
 * value as a generic JSON value, and writing emits numbers, booleans and buffered sources directly
 * and every other value as its string form.
 */
package com.ixletor.vstb7.jwt

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.ToJson

import okio.BufferedSource

internal class JWTMapJsonAdapter : JsonAdapter<Map<String, Any>>() {

    @FromJson
    override fun fromJson(reader: JsonReader): Map<String, Any>? {
        val map = mutableMapOf<String, Any>()
        reader.beginObject()
        while (reader.hasNext()) {
            val key = reader.nextName()
            val value = reader.readJsonValue() as Any
            map[key] = value
        }
        reader.endObject()
        return map
    }

    @ToJson
    override fun toJson(writer: JsonWriter, entries: Map<String, Any>?) {
        writer.beginObject()
        // A null map still produces an empty object {}.
        entries?.forEach { (key, value) ->
            writer.name(key)
            when (value) {
                is Number -> writer.value(value)
                is Boolean -> writer.value(value)
                is BufferedSource -> writer.value(value)
                else -> writer.value(value.toString())
            }
        }
        writer.endObject()
    }
}
