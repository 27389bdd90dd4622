/*
 * Reads and writes AuthorizationData as a JSON object with the keys accessToken,
 * tokenExpiresInSeconds, tokenType and scope, using one Moshi adapter per value type. fromJson
 * reads the object in a single pass and records in a bitmask which of the two optional keys
 * appeared. It then calls either the four-argument constructor or a cached reflective constructor
 * that takes the mask. toJson writes all four keys in a fixed order.
 */
package com.ixletor.vstb7.platform.oauth2.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class AuthorizationDataJsonAdapter(
  moshi: Moshi
) : JsonAdapter<AuthorizationData>() {

    /**
     * The order of these names sets the indices that selectName returns, which the when branches
     * in fromJson rely on, so reordering them means renumbering those branches.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("accessToken","tokenExpiresInSeconds","tokenType","scope")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "accessToken")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "tokenExpiresInSeconds")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "scope")

    /**
     * The reflective constructor is looked up at most once per racing thread and then reused;
     * Volatile makes a stored lookup visible to other threads, and a race only repeats the same
     * lookup.
     */
    @Volatile
    private var constructorRef: Constructor<AuthorizationData>? = null

    override fun toString(): String = buildString(39) { append("GeneratedJsonAdapter(").append("AuthorizationData").append(')') }

    override fun fromJson(reader: JsonReader): AuthorizationData {
        var accessToken: String? = null
        // This starts at 0 rather than null so the reflective path can pass a plain Int even when
        // the key never appeared.
        var tokenExpiresInSeconds: Int? = 0
        var tokenType: String? = null
        var scope: String? = null
        // All bits start set. Bit 1 (0x2) is cleared when tokenExpiresInSeconds is read and bit 3
        // (0x8) when scope is read. A repeated key simply overwrites the earlier value.
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                0 -> {
                    accessToken = stringAdapter.fromJson(reader)

                    // A key that is present with a null value fails here, while a missing key
                    // fails only after the object ends, through missingProperty.
                    if (accessToken == null) {
                        throw Util.unexpectedNull("accessToken", "accessToken", reader)
                    }
                }
                1 -> {
                    tokenExpiresInSeconds = intAdapter.fromJson(reader)

                    if (tokenExpiresInSeconds == null) {
                        throw Util.unexpectedNull("tokenExpiresInSeconds", "tokenExpiresInSeconds", reader)
                    }

                    mask = mask and 0xfffffffd.toInt()
                }
                2 -> {
                    tokenType = stringAdapter.fromJson(reader)

                    if (tokenType == null) {
                        throw Util.unexpectedNull("tokenType", "tokenType", reader)
                    }
                }
                3 -> {
                    scope = nullableStringAdapter.fromJson(reader)

                    mask = mask and 0xfffffff7.toInt()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // 0xfffffff5 is -1 with bits 1 and 3 cleared, so it means both optional keys were read.
        // For example, JSON holding only accessToken and tokenType leaves mask at -1 and takes the
        // else branch.
        if (mask == 0xfffffff5.toInt()) {
            return AuthorizationData(
              accessToken ?: throw Util.missingProperty("accessToken", "accessToken", reader),
              tokenExpiresInSeconds!!,
              tokenType ?: throw Util.missingProperty("tokenType", "tokenType", reader),
              scope
            )
        } else {
            val localConstructor = this.constructorRef ?:
            AuthorizationData::class.java.getDeclaredConstructor(String::class.java, Int::class.javaPrimitiveType, String::class.java, String::class.java,Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }

            // Set mask bits tell the constructor which arguments to replace with the class
            // defaults, so the placeholder 0 and null passed for absent keys are not kept; the
            // final null fills the marker parameter.
            return localConstructor.newInstance(
              accessToken ?: throw Util.missingProperty("accessToken", "accessToken", reader),
              tokenExpiresInSeconds,
              tokenType ?: throw Util.missingProperty("tokenType", "tokenType", reader),
              scope,
              mask,
              null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: AuthorizationData?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("accessToken")
        stringAdapter.toJson(writer, value_.accessToken)
        writer.name("tokenExpiresInSeconds")
        intAdapter.toJson(writer, value_.tokenExpiresInSeconds)
        writer.name("tokenType")
        stringAdapter.toJson(writer, value_.tokenType)
        writer.name("scope")
        nullableStringAdapter.toJson(writer, value_.scope)
        writer.endObject()
    }
}
