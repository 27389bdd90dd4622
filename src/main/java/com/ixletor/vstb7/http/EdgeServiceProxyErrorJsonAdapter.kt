/*
 * Reads and writes EdgeServiceProxyError as a flat JSON object with four required keys: code, type
 * and message as strings, and errorCode as an int. fromJson collects each key into a nullable
 * local as it streams past and skips unknown keys. It builds the object only after the JSON object
 * ends, so the keys may come in any order. toJson writes all four keys in a fixed order.
 */
package com.ixletor.vstb7.http

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class EdgeServiceProxyErrorJsonAdapter(
  moshi: Moshi
) : JsonAdapter<EdgeServiceProxyError>() {
  /**
   * This order defines selectName's indices: 0 code, 1 errorCode, 2 type, 3 message.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("code", "errorCode", "type",
      "message")

  /**
   * One String adapter serves code, type and message; the last argument names only the first
   * property that uses it.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "code")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(),
      "errorCode")

  /**
   * 43 = 21 for the prefix with its parenthesis, 21 for EdgeServiceProxyError and 1 for the
   * closing parenthesis.
   */
  override fun toString(): String = buildString(43) {
    append("GeneratedJsonAdapter(")
    append("EdgeServiceProxyError")
    append(')')
  }

  override fun fromJson(reader: JsonReader): EdgeServiceProxyError {
    var code: String? = null
    var errorCode: Int? = null
    var type: String? = null
    var message: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // Each branch throws on an explicit JSON null instead of waiting for the missing-key
        // check; a repeated key overwrites the earlier value.
        0 -> code = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("code", "code",
            reader)
        1 -> errorCode = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("errorCode",
            "errorCode", reader)
        2 -> type = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type", "type",
            reader)
        3 -> message = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("message",
            "message", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Skipping the value as well keeps the reader aligned on the next name; a nested object
          // or array is skipped whole.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Checked in declaration order, so when several keys are absent, the first of code, errorCode,
    // type and message is the one reported.
    return EdgeServiceProxyError(
        code = code ?: throw Util.missingProperty("code", "code", reader),
        errorCode = errorCode ?: throw Util.missingProperty("errorCode", "errorCode", reader),
        type = type ?: throw Util.missingProperty("type", "type", reader),
        message = message ?: throw Util.missingProperty("message", "message", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: EdgeServiceProxyError?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Keys go out in a fixed order whatever the input order was, and every key is written each
    // time.
    writer.beginObject()
    writer.name("code")
    stringAdapter.toJson(writer, value_.code)
    writer.name("errorCode")
    intAdapter.toJson(writer, value_.errorCode)
    writer.name("type")
    stringAdapter.toJson(writer, value_.type)
    writer.name("message")
    stringAdapter.toJson(writer, value_.message)
    writer.endObject()
  }
}
