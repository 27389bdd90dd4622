/*
 * Wraps an OkHttp response as the library's Response and decodes the body into the requested type
 * as soon as the object is built. The primary constructor picks a decoder by the target Type.
 * Unit, String, ByteArray and the library's ResponseBody are handled directly; any other type is
 * read in full as UTF-8 text and parsed with Moshi. Any exception raised while decoding reaches
 * the caller as ResponseDeserializationException. Code, headers, message and success flag are read
 * from the wrapped OkHttp response on every access.
 */
package com.ixletor.vstb7.http.internal

import com.ixletor.vstb7.http.Response
import com.ixletor.vstb7.http.ResponseDeserializationException
import com.ixletor.vstb7.internal.FoundationInternals
import com.squareup.moshi.JsonDataException
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.lang.reflect.Type
import kotlin.reflect.KClass
import kotlin.text.Charsets
import okhttp3.ResponseBody
import okio.BufferedSource

internal class OkHttpResponseAdapter<ResponseBodyType : Any> : Response<ResponseBodyType> {

    /**
     * Set only when OkHttp supplies a body, so reading it after a bodiless response throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var body: ResponseBodyType
    private val internalResponse: okhttp3.Response

    constructor(internalResponse: okhttp3.Response, responseType: Type) {
        this.internalResponse = internalResponse
        val responseBody = internalResponse.body
        responseBody?.let {
            try {
                this.body = convertFromOkHttpResponseBody<ResponseBodyType>(responseType, it)
            } catch (e: Exception) {
                // Every failure is rewrapped here, including IOException and the
                // IllegalArgumentException for Void, so callers only have to catch one exception
                // type.
                throw ResponseDeserializationException("error in reading response", e)
            }
        }
    }

    /**
     * KClass.java drops type arguments, so a generic target such as a List of some model needs the
     * Type constructor instead.
     */
    constructor(internalResponse: okhttp3.Response, responseClass: KClass<ResponseBodyType>) : this(
        internalResponse,
        responseClass.java
    )

    override val code: Int
        get() = internalResponse.code

    /**
     * Kotlin's Iterable<Pair>.toMap keeps the last pair for each key, so a repeated header name
     * keeps only its last value.
     */
    override val headers: Map<String, String>
        get() = internalResponse.headers.toMap()

    override val message: String
        get() = internalResponse.message

    override val isSuccessful: Boolean
        get() = internalResponse.isSuccessful

    private fun <T> convertFromJSONSource(type: Type, source: BufferedSource): T {
        return try {
            FoundationInternals.getLogger().trace { "type = $type" }
            moshiFromJson(type, source)
        } catch (e: IOException) {
            FoundationInternals.getLogger().error { "IOException: ${e.message}" }
            // Rethrown unchanged; the constructor turns it into a
            // ResponseDeserializationException.
            throw e
        } catch (e: JsonDataException) {
            FoundationInternals.getLogger().error { "JSONDataException: ${e.message}" }
            throw ResponseDeserializationException("de-serialization failed", e)
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> convertFromOkHttpResponseBody(type: Type, body: ResponseBody): T {
        val output: T?
        if (type == Void::class.java) {
            throw IllegalArgumentException("Nothing is not a valid serializable Type")
        }
        output = when (type) {
            Unit::class.java -> {
                logResponse("")
                Unit as T
            }
            String::class.java -> {
                body.string().apply {
                    logResponse(this)
                } as T
            }
            ByteArray::class.java -> {
                body.bytes().apply {
                    // The text is decoded with the platform default charset and is used only for
                    // the log.
                    logResponse(String(this))
                } as T
            }
            com.ixletor.vstb7.http.ResponseBody::class.java -> {
                // Built from the whole OkHttp response rather than the body argument. Logging it
                // calls RawResponse.toString, which reads and caches the full body.
                RawResponse(internalResponse).apply {
                        logResponse(this.toString())
                } as T
            }
            else -> {
                convertFromJSONSource<T>(type, body.source())
            }
        }
        return output ?: throw ResponseDeserializationException("Response Body is null")
    }

    private fun getJSONString(source: BufferedSource): String {
        // Always decoded as UTF-8, whatever the Content-Type says. readLine drops line breaks, so
        // "{\n\"a\":1\n}" becomes "{\"a\":1}". An IOException mid-read is logged and rethrown.
        val reader = BufferedReader(InputStreamReader(source.inputStream(), Charsets.UTF_8))
        val stringBuilder = StringBuilder()
        try {
            var line = reader.readLine()
            while (line != null) {
                stringBuilder.append(line)
                line = reader.readLine()
            }
        } catch (e: IOException) {
            FoundationInternals.getLogger().trace { "$e" }
            throw e
        } finally {
            // Closing the reader also closes the OkHttp body source it wraps.
            reader.close()
        }
        return stringBuilder.toString()
    }

    private fun logResponse(responseBody: String) {
        FoundationInternals.getLogger().trace { "${internalResponse}\nResponse Body: $responseBody" }
    }

    private fun <T> moshiFromJson(type: Type, source: BufferedSource): T {
        val moshi = getMoshi()
        @Suppress("UNCHECKED_CAST")
        val adapter = moshi.adapter<T>(type)
        val jsonString = getJSONString(source)
        logResponse(jsonString)
        // A JSON literal null makes fromJson return null, and that is turned into an exception
        // here.
        return adapter.fromJson(jsonString) ?: throw ResponseDeserializationException("Failed to un-marshal from JSON Source")
    }

}
