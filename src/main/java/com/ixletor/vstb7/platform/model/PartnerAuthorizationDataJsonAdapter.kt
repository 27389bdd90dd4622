/*
 * Converts PartnerAuthorizationData to and from a JSON object. Reading goes through the object one
 * key at a time and matches each name against a fixed options table. Unknown keys are skipped. The
 * two required strings must be present and non-null, while the token may be absent or null.
 * Writing always emits all three keys in a fixed order.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class PartnerAuthorizationDataJsonAdapter(
    moshi: Moshi
) : JsonAdapter<PartnerAuthorizationData>() {
    /**
     * The position of each key here is the index that selectName returns, so the branches 0, 1 and
     * 2 in fromJson must stay in this order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("contentId", "deeplinkUrl",
            "deeplinkToken")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "contentID")

    /**
     * The declared String? type lets a JSON null through as a Kotlin null, unlike stringAdapter.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "deeplinkToken")

    override fun toString(): String = buildString(46) {
        append("GeneratedJsonAdapter(").append("PartnerAuthorizationData").append(')')
    }

    override fun fromJson(reader: JsonReader): PartnerAuthorizationData {
        var contentID: String? = null
        var deeplinkURL: String? = null
        var deeplinkToken: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // An explicit JSON null for contentId fails at once instead of being treated
                    // like a missing key.
                    contentID = stringAdapter.fromJson(reader)
                    if (contentID == null) {
                        throw Util.unexpectedNull("contentID", "contentId", reader)
                    }
                }

                1 -> {
                    deeplinkURL = stringAdapter.fromJson(reader)
                    if (deeplinkURL == null) {
                        throw Util.unexpectedNull("deeplinkURL", "deeplinkUrl", reader)
                    }
                }

                // An absent key and an explicit null both leave the token null, so the two cases
                // cannot be told apart after parsing.
                2 -> deeplinkToken = nullableStringAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // The required-key checks run only after the whole object is consumed. For example,
        // {"deeplinkUrl":"x"} reads fully and then fails on the missing contentId.
        return PartnerAuthorizationData(
                contentID = contentID ?: throw Util.missingProperty("contentID", "contentId",
                reader),
                deeplinkURL = deeplinkURL ?: throw Util.missingProperty("deeplinkURL",
                "deeplinkUrl", reader),
                deeplinkToken = deeplinkToken
        )
    }

    override fun toJson(writer: JsonWriter, value_: PartnerAuthorizationData?) {
        if (value_ == null) {
            // A null top-level value is rejected here; the message points to nullSafe() for
            // callers that need nullable output.
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("contentId")
        stringAdapter.toJson(writer, value_.contentID)
        writer.name("deeplinkUrl")
        stringAdapter.toJson(writer, value_.deeplinkURL)
        writer.name("deeplinkToken")
        nullableStringAdapter.toJson(writer, value_.deeplinkToken)
        writer.endObject()
    }
}
