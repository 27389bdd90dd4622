/*
 * Converts PlatformAsset to and from a JSON object with fifteen keys. Four values (mediaID,
 * mediaType, consumptionType and catalogType) must be present. The other eleven have defaults in
 * PlatformAsset, so fromJson tracks which of them appeared in the bit mask mask0. If all eleven
 * appeared, the primary constructor is called directly. Otherwise, Kotlin's synthetic defaults
 * constructor is looked up by reflection once and cached in constructorRef, then called with the
 * mask so missing values take their declared defaults. toJson always writes every key in a fixed
 * order.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class PlatformAssetJsonAdapter(
    moshi: Moshi
) : JsonAdapter<PlatformAsset>() {
    /**
     * Each key's position is the index that selectName returns, and it also fixes which mask bit
     * the matching branch clears. For example, drmType is index 4 and clears bit 4.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("mediaID", "mediaType",
            "consumptionType", "catalogType", "drmType", "delivery", "quality", "playbackMode",
            "primaryContentId", "eventId", "startTime", "endTime", "disableSsai", "urlParameters",
            "custom")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "mediaID")

    private val mediaTypeAdapter: JsonAdapter<MediaType> = moshi.adapter(MediaType::class.java,
            emptySet(), "mediaType")

    private val consumptionTypeAdapter: JsonAdapter<ConsumptionType> =
            moshi.adapter(ConsumptionType::class.java, emptySet(), "consumptionType")

    private val drmTypeAdapter: JsonAdapter<DrmType> = moshi.adapter(DrmType::class.java,
            emptySet(), "drmType")

    private val deliveryAdapter: JsonAdapter<Delivery> = moshi.adapter(Delivery::class.java,
            emptySet(), "delivery")

    /**
     * Adapters declared with a nullable type let an explicit JSON null through as null, which then
     * counts as "present" and overrides the default.
     */
    private val nullableQualityAdapter: JsonAdapter<Quality?> = moshi.adapter(Quality::class.java,
            emptySet(), "quality")

    private val nullablePlaybackModeAdapter: JsonAdapter<PlaybackMode?> =
            moshi.adapter(PlaybackMode::class.java, emptySet(), "playbackMode")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "primaryContentId")

    /**
     * javaPrimitiveType requests the primitive boolean adapter, which rejects a JSON null.
     */
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
            emptySet(), "disableSsai")

    /**
     * Map adapters are built from parameterized types so that Moshi can resolve the key and value
     * types at runtime.
     */
    private val nullableMapOfStringStringAdapter: JsonAdapter<Map<String, String>?> =
            moshi.adapter(Types.newParameterizedType(MutableMap::class.java, String::class.java,
            String::class.java), emptySet(), "urlParameters")

    private val nullableMapOfStringAnyAdapter: JsonAdapter<Map<String, Any>?> =
            moshi.adapter(Types.newParameterizedType(MutableMap::class.java, String::class.java,
            Any::class.java), emptySet(), "custom")

    @Volatile
    private var constructorRef: Constructor<PlatformAsset>? = null

    override fun toString(): String = buildString(35) {
        append("GeneratedJsonAdapter(").append("PlatformAsset").append(')')
    }

    override fun fromJson(reader: JsonReader): PlatformAsset {
        var mediaID: String? = null
        var mediaType: MediaType? = null
        var consumptionType: ConsumptionType? = null
        var catalogType: String? = null
        var drmType: DrmType? = null
        var delivery: Delivery? = null
        var quality: Quality? = null
        var playbackMode: PlaybackMode? = null
        var primaryContentId: String? = null
        var eventId: String? = null
        var startTime: String? = null
        var endTime: String? = null
        // The starting value false is never used as a default. If disableSsai is missing, its mask
        // bit stays set and the constructor's own default applies.
        var disableSsai: Boolean? = false
        var urlParameters: Map<String, String>? = null
        var custom: Map<String, Any>? = null
        // A value of -1 has all bits set. Each defaulted key that appears clears one bit from 4 to
        // 14, so a set bit marks a parameter that should take its default.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    mediaID = stringAdapter.fromJson(reader)
                    if (mediaID == null) {
                        throw Util.unexpectedNull("mediaID", "mediaID", reader)
                    }
                }

                1 -> {
                    mediaType = mediaTypeAdapter.fromJson(reader)
                    if (mediaType == null) {
                        throw Util.unexpectedNull("mediaType", "mediaType", reader)
                    }
                }

                2 -> {
                    consumptionType = consumptionTypeAdapter.fromJson(reader)
                    if (consumptionType == null) {
                        throw Util.unexpectedNull("consumptionType", "consumptionType", reader)
                    }
                }

                3 -> {
                    catalogType = stringAdapter.fromJson(reader)
                    if (catalogType == null) {
                        throw Util.unexpectedNull("catalogType", "catalogType", reader)
                    }
                }

                4 -> {
                    drmType = drmTypeAdapter.fromJson(reader)
                    if (drmType == null) {
                        throw Util.unexpectedNull("drmType", "drmType", reader)
                    }
                    // 0xffffffef has only bit 4 cleared, which marks drmType as supplied. The bits
                    // used by the following branches step up one position each.
                    mask0 = mask0 and 0xffffffef.toInt()
                }

                5 -> {
                    delivery = deliveryAdapter.fromJson(reader)
                    if (delivery == null) {
                        throw Util.unexpectedNull("delivery", "delivery", reader)
                    }
                    mask0 = mask0 and 0xffffffdf.toInt()
                }

                // Unlike the required fields, a JSON null here is accepted and still clears the
                // bit, so the result is null rather than the default.
                6 -> {
                    quality = nullableQualityAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffbf.toInt()
                }

                7 -> {
                    playbackMode = nullablePlaybackModeAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffff7f.toInt()
                }

                8 -> {
                    primaryContentId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffeff.toInt()
                }

                9 -> {
                    eventId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffdff.toInt()
                }

                10 -> {
                    startTime = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffbff.toInt()
                }

                11 -> {
                    endTime = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffff7ff.toInt()
                }

                12 -> {
                    // The null check comes before the mask update, so an explicit null for
                    // disableSsai throws and never counts as supplied.
                    disableSsai = booleanAdapter.fromJson(reader)
                    if (disableSsai == null) {
                        throw Util.unexpectedNull("disableSsai", "disableSsai", reader)
                    }
                    mask0 = mask0 and 0xffffefff.toInt()
                }

                13 -> {
                    urlParameters = nullableMapOfStringStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffdfff.toInt()
                }

                14 -> {
                    // Values inside custom are whatever the Any adapter produces for each JSON
                    // value.
                    custom = nullableMapOfStringAnyAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffbfff.toInt()
                }

                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // 0xffff800f is -1 with bits 4–14 cleared, which means all eleven defaulted keys appeared.
        // If only quality is missing, mask0 is 0xffff804f, and the reflective branch is taken with
        // bit 6 set.
        if (mask0 == 0xffff800f.toInt()) {
            // All parameters with defaults are set, so the primary constructor is called directly.
            @Suppress("UNCHECKED_CAST")
            return PlatformAsset(
                    mediaID = mediaID ?: throw Util.missingProperty("mediaID", "mediaID", reader),
                    mediaType = mediaType ?: throw Util.missingProperty("mediaType", "mediaType",
                    reader),
                    consumptionType = consumptionType ?: throw Util.missingProperty("consumptionType", "consumptionType",
                    reader),
                    catalogType = catalogType ?: throw Util.missingProperty("catalogType",
                    "catalogType", reader),
                    drmType = drmType as DrmType,
                    delivery = delivery as Delivery,
                    quality = quality,
                    playbackMode = playbackMode,
                    primaryContentId = primaryContentId,
                    eventId = eventId,
                    startTime = startTime,
                    endTime = endTime,
                    disableSsai = disableSsai as Boolean,
                    urlParameters = urlParameters,
                    custom = custom
            )
        } else {
            // The synthetic constructor takes the fifteen parameters, then the int mask, then a
            // DefaultConstructorMarker. The parameter list below must match that order and those
            // types exactly.
            @Suppress("UNCHECKED_CAST")
            var localConstructor = constructorRef
            if (localConstructor == null) {
                localConstructor = PlatformAsset::class.java.getDeclaredConstructor(
                        String::class.java, MediaType::class.java, ConsumptionType::class.java,
                        String::class.java, DrmType::class.java, Delivery::class.java,
                        Quality::class.java, PlaybackMode::class.java, String::class.java,
                        String::class.java, String::class.java, String::class.java,
                        Boolean::class.javaPrimitiveType, Map::class.java, Map::class.java,
                        Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
                // Two threads may race here and both run the lookup, each storing an equivalent
                // constructor.
                this.constructorRef = localConstructor
            }
            // Required values are still checked here, so a missing mediaID throws before the call.
            // Values for defaulted parameters whose mask bit is set are passed but replaced by
            // their defaults, and the final null fills the marker parameter.
            return localConstructor.newInstance(
                    mediaID ?: throw Util.missingProperty("mediaID", "mediaID", reader),
                    mediaType ?: throw Util.missingProperty("mediaType", "mediaType", reader),
                    consumptionType ?: throw Util.missingProperty("consumptionType", "consumptionType", reader),
                    catalogType ?: throw Util.missingProperty("catalogType", "catalogType",
                    reader),
                    drmType,
                    delivery,
                    quality,
                    playbackMode,
                    primaryContentId,
                    eventId,
                    startTime,
                    endTime,
                    disableSsai,
                    urlParameters,
                    custom,
                    mask0,
                    null
            )
        }
    }

    /**
     * Every property is written, including nullable ones and ones that held their default when the
     * object was read, so the output does not show which keys the input omitted.
     */
    override fun toJson(writer: JsonWriter, value_: PlatformAsset?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("mediaID")
        stringAdapter.toJson(writer, value_.mediaID)
        writer.name("mediaType")
        mediaTypeAdapter.toJson(writer, value_.mediaType)
        writer.name("consumptionType")
        consumptionTypeAdapter.toJson(writer, value_.consumptionType)
        writer.name("catalogType")
        stringAdapter.toJson(writer, value_.catalogType)
        writer.name("drmType")
        drmTypeAdapter.toJson(writer, value_.drmType)
        writer.name("delivery")
        deliveryAdapter.toJson(writer, value_.delivery)
        writer.name("quality")
        nullableQualityAdapter.toJson(writer, value_.quality)
        writer.name("playbackMode")
        nullablePlaybackModeAdapter.toJson(writer, value_.playbackMode)
        writer.name("primaryContentId")
        nullableStringAdapter.toJson(writer, value_.primaryContentId)
        writer.name("eventId")
        nullableStringAdapter.toJson(writer, value_.eventId)
        writer.name("startTime")
        nullableStringAdapter.toJson(writer, value_.startTime)
        writer.name("endTime")
        nullableStringAdapter.toJson(writer, value_.endTime)
        writer.name("disableSsai")
        booleanAdapter.toJson(writer, value_.disableSsai)
        writer.name("urlParameters")
        nullableMapOfStringStringAdapter.toJson(writer, value_.urlParameters)
        writer.name("custom")
        nullableMapOfStringAnyAdapter.toJson(writer, value_.custom)
        writer.endObject()
    }
}
