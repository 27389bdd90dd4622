/*
 * Converts an EdgeServiceError to and from a JSON object whose only known key is header, and hands
 * the nested object to the adapter Moshi returns for Header. Reading skips unknown keys and fails
 * if header is missing or null. Writing rejects a null value instead of emitting JSON null.
 */
package com.ixletor.vstb7.http

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class EdgeServiceErrorJsonAdapter(
    moshi: Moshi
) : JsonAdapter<EdgeServiceError>() {
    /**
     * selectName returns the position in this list, so index 0 in fromJson means header; the two
     * must stay in step.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("header")

    private val headerAdapter: JsonAdapter<Header> = moshi.adapter(Header::class.java, emptySet(),
        "header")

    /**
     * The capacity 38 is the exact length of the result: 21 characters for the prefix with its
     * parenthesis, 16 for the class name and 1 for the closing one.
     */
    override fun toString(): String = buildString(38) {
        append("GeneratedJsonAdapter(")
        append("EdgeServiceError")
        append(')')
    }

    override fun fromJson(reader: JsonReader): EdgeServiceError {
        var header: Header? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit null throws at once through Util.unexpectedNull; if header appears
                // twice, the later value replaces the earlier one.
                0 -> header = headerAdapter.fromJson(reader) ?: throw Util.unexpectedNull("header_",
                    "header", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Reached only after endObject; an absent header key throws through Util.missingProperty
        // rather than building a partial object.
        return EdgeServiceError(
            header = header ?: throw Util.missingProperty("header_", "header", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: EdgeServiceError?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("header")
        headerAdapter.toJson(writer, value_.header)
        writer.endObject()
    }
}
