/*
 * Maps ErrorDetail to and from a JSON object with two required string keys, code and description.
 * Parsing accepts the keys in any order and ignores extra keys. It throws if either key is missing
 * or explicitly null, so every ErrorDetail it returns has both values.
 */
package com.ixletor.vstb7.http

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class ErrorDetailJsonAdapter(
  moshi: Moshi
) : JsonAdapter<ErrorDetail>() {
  /**
   * In fromJson, index 0 is code and index 1 is description.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("code", "description")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "code")

  /**
   * 33 = 21 for the prefix with its parenthesis, 11 for ErrorDetail and 1 for the closing
   * parenthesis.
   */
  override fun toString(): String = buildString(33) {
    append("GeneratedJsonAdapter(")
    append("ErrorDetail")
    append(')')
  }

  override fun fromJson(reader: JsonReader): ErrorDetail {
    var code: String? = null
    var description: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> code = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("code", "code",
            reader)
        1 -> description = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("description",
            "description", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // For example, {"code":"E1"} passes the loop but throws here, because description was never
    // set.
    return ErrorDetail(
        code = code ?: throw Util.missingProperty("code", "code", reader),
        description = description ?: throw Util.missingProperty("description", "description",
            reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: ErrorDetail?) {
    // This adapter does not accept null itself, so callers that need to write null must wrap it
    // with nullSafe().
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("code")
    stringAdapter.toJson(writer, value_.code)
    writer.name("description")
    stringAdapter.toJson(writer, value_.description)
    writer.endObject()
  }
}
