/*
 * Serializes Header, the nested object of EdgeServiceError, between JSON and Kotlin, mapping the
 * JSON keys system_time and tracking_id to systemTime and trackingId. Five keys are required and
 * non-null, while errors is optional and may be null. Its elements go through a Moshi adapter for
 * List<ErrorDetail>. fromJson streams keys into nullable locals, skips unknown ones and validates
 * once the object closes; toJson writes all six keys each time.
 */
package com.ixletor.vstb7.http

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

internal class HeaderJsonAdapter(
  moshi: Moshi
) : JsonAdapter<Header>() {
  /**
   * These are JSON spellings, not Kotlin names: index 3 is system_time and index 4 is tracking_id.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("source", "code", "message",
      "system_time", "tracking_id", "errors")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "source")

  /**
   * Reads code as an Int, so a code outside the Int range fails while reading.
   */
  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(),
      "code")

  /**
   * Reads system_time as a Long, so values beyond the Int range, such as 5000000000, are accepted.
   */
  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
      emptySet(), "systemTime")

  /**
   * Built from a parameterized type, so Moshi keeps the ErrorDetail element type that a plain List
   * class would lose.
   */
  private val errorDetailListAdapter: JsonAdapter<List<ErrorDetail>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, ErrorDetail::class.java), emptySet(),
      "errors")

  /**
   * 28 = 21 for the prefix with its parenthesis, 6 for Header and 1 for the closing parenthesis.
   */
  override fun toString(): String = buildString(28) {
    append("GeneratedJsonAdapter(")
    append("Header")
    append(')')
  }

  override fun fromJson(reader: JsonReader): Header {
    var source: String? = null
    var code: Int? = null
    var message: String? = null
    var systemTime: Long? = null
    var trackingId: String? = null
    var errors: List<ErrorDetail>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> source = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("source", "source",
            reader)
        1 -> code = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("code", "code", reader)
        2 -> message = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("message",
            "message", reader)
        3 -> systemTime = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("systemTime",
            "system_time", reader)
        4 -> trackingId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("trackingId",
            "tracking_id", reader)
        // The only branch without a null check: an explicit null leaves errors null, the same as
        // an absent key.
        5 -> errors = errorDetailListAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Missing keys are checked in the order source, code, message, system_time, tracking_id, and
    // the first absent one throws; errors is passed through as it is.
    return Header(
        source = source ?: throw Util.missingProperty("source", "source", reader),
        code = code ?: throw Util.missingProperty("code", "code", reader),
        message = message ?: throw Util.missingProperty("message", "message", reader),
        systemTime = systemTime ?: throw Util.missingProperty("systemTime",
            "system_time", reader),
        trackingId = trackingId ?: throw Util.missingProperty("trackingId",
            "tracking_id", reader),
        errors = errors
    )
  }

  override fun toJson(writer: JsonWriter, value_: Header?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("source")
    stringAdapter.toJson(writer, value_.source)
    writer.name("code")
    intAdapter.toJson(writer, value_.code)
    writer.name("message")
    stringAdapter.toJson(writer, value_.message)
    writer.name("system_time")
    longAdapter.toJson(writer, value_.systemTime)
    writer.name("tracking_id")
    stringAdapter.toJson(writer, value_.trackingId)
    writer.name("errors")
    // The errors key is always named; with a null list, the value emitted depends on the writer's
    // null handling.
    errorDetailListAdapter.toJson(writer, value_.errors)
    writer.endObject()
  }
}
