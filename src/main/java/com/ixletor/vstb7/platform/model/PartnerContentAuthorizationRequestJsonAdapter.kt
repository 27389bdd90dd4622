/*
 * Converts PartnerContentAuthorizationRequest to and from JSON whose key names differ from the
 * Kotlin property names. For example, deviceName fills deviceType and contentTypeId fills
 * consumptionType. fromJson collects the five values in local variables while it walks the object,
 * skips unknown keys, and builds the object only after endObject. All five fields are required and
 * non-null. A JSON null fails as soon as it is read, and an absent key fails at the end. toJson
 * writes the same five keys in the same order, so a written object can be read back.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class PartnerContentAuthorizationRequestJsonAdapter(
    moshi: Moshi
) : JsonAdapter<PartnerContentAuthorizationRequest>() {
    /**
     * These names are the JSON keys, not the property names, and their order sets the selectName
     * indices 0–4 used in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("deviceName", "deviceId",
            "contentId", "contentTypeId", "catalogType")

    /**
     * One shared adapter reads deviceType, deviceID, contentID and catalogType.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "deviceType")

    /**
     * consumptionType is read from and written to the contentTypeId key through this adapter.
     */
    private val consumptionTypeAdapter: JsonAdapter<ConsumptionType> =
            moshi.adapter(ConsumptionType::class.java, emptySet(), "consumptionType")

    override fun toString(): String = buildString(56) {
        append("GeneratedJsonAdapter(").append("PartnerContentAuthorizationRequest").append(')')
    }

    override fun fromJson(reader: JsonReader): PartnerContentAuthorizationRequest {
        var deviceType: String? = null
        var deviceID: String? = null
        var contentID: String? = null
        var consumptionType: ConsumptionType? = null
        var catalogType: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // Index 0 is the JSON key deviceName, which becomes the deviceType property. Error
                // messages name both the property and the key.
                0 -> {
                    deviceType = stringAdapter.fromJson(reader)
                    if (deviceType == null) {
                        throw Util.unexpectedNull("deviceType", "deviceName", reader)
                    }
                }

                1 -> {
                    deviceID = stringAdapter.fromJson(reader)
                    if (deviceID == null) {
                        throw Util.unexpectedNull("deviceID", "deviceId", reader)
                    }
                }

                2 -> {
                    contentID = stringAdapter.fromJson(reader)
                    if (contentID == null) {
                        throw Util.unexpectedNull("contentID", "contentId", reader)
                    }
                }

                // How a ConsumptionType is parsed from contentTypeId depends on the adapter Moshi
                // supplies for that type. A JSON null here still fails immediately.
                3 -> {
                    consumptionType = consumptionTypeAdapter.fromJson(reader)
                    if (consumptionType == null) {
                        throw Util.unexpectedNull("consumptionType", "contentTypeId", reader)
                    }
                }

                4 -> {
                    catalogType = stringAdapter.fromJson(reader)
                    if (catalogType == null) {
                        throw Util.unexpectedNull("catalogType", "catalogType", reader)
                    }
                }

                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // If a key appears twice, the later value wins, because each branch simply overwrites its
        // local variable.
        return PartnerContentAuthorizationRequest(
                deviceType = deviceType ?: throw Util.missingProperty("deviceType", "deviceName",
                reader),
                deviceID = deviceID ?: throw Util.missingProperty("deviceID", "deviceId", reader),
                contentID = contentID ?: throw Util.missingProperty("contentID", "contentId",
                reader),
                consumptionType = consumptionType ?: throw Util.missingProperty("consumptionType",
                "contentTypeId", reader),
                catalogType = catalogType ?: throw Util.missingProperty("catalogType",
                "catalogType", reader)
        )
    }

    /**
     * The writer output uses the JSON key names again, so deviceType goes out under deviceName,
     * matching what fromJson expects.
     */
    override fun toJson(writer: JsonWriter, value_: PartnerContentAuthorizationRequest?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("deviceName")
        stringAdapter.toJson(writer, value_.deviceType)
        writer.name("deviceId")
        stringAdapter.toJson(writer, value_.deviceID)
        writer.name("contentId")
        stringAdapter.toJson(writer, value_.contentID)
        writer.name("contentTypeId")
        consumptionTypeAdapter.toJson(writer, value_.consumptionType)
        writer.name("catalogType")
        stringAdapter.toJson(writer, value_.catalogType)
        writer.endObject()
    }
}
