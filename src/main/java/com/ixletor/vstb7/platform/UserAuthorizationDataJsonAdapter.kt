/*
 * Converts UserAuthorizationData to and from a JSON object whose single field is the string
 * accessToken, using Moshi. Reading matches keys through a prebuilt options table and decodes the
 * value with a String adapter from the supplied Moshi. Writing emits the same one-field object
 * through that adapter.
 */
package com.ixletor.vstb7.platform

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.internal.Util

class UserAuthorizationDataJsonAdapter(moshi: com.squareup.moshi.Moshi) : com.squareup.moshi.JsonAdapter<UserAuthorizationData>() {
    /**
     * selectName returns 0 for accessToken and -1 for any other key.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("accessToken")
    /**
     * Resolved once per adapter for the non-null String type, so a JSON null value is reported
     * below as an unexpected null.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java,
        emptySet(),
        "accessToken"
    )
    override fun toString(): String {
        return buildString(43) {
            append("GeneratedJsonAdapter(")
            append("UserAuthorizationData").append(')')
        }
    }

    override fun fromJson(reader: JsonReader): UserAuthorizationData {
        reader.beginObject()
        var accessToken: String? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null value throws; if the key repeats, the last value read wins, e.g.
                // {"accessToken":"a","accessToken":"b"} yields b.
                0 -> accessToken = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "accessToken",
                    "accessToken",
                    reader
                )

                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Both the name and its value are skipped, so an unknown key such as
                    // {"extra":1} does not stop parsing.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // An object with no accessToken key throws a missing-property error instead of building
        // the data class.
        return UserAuthorizationData(
            accessToken = accessToken ?: throw Util.missingProperty(
                "accessToken",
                "accessToken",
                reader
            ),
        )
    }

    override fun toJson(writer: JsonWriter, value_: UserAuthorizationData?) {
        // Null is rejected here; callers writing nullable values need the nullSafe wrapper.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("accessToken")
        stringAdapter.toJson(writer, value_.accessToken)
        writer.endObject()
    }
}
