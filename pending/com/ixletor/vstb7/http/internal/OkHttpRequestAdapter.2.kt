package com.ixletor.vstb7.http.internal

import com.ixletor.vstb7.http.FormRequestBody
import com.squareup.moshi.JsonAdapter
import java.lang.reflect.Type
import kotlin.text.Charsets
import okhttp3.FormBody
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.BufferedSource

/**
 * Picks the encoding from the runtime value. `type` is used only by the Moshi fallback, so any
 * other value is sent as JSON for that type.
 */
internal fun <T> T.convertToOkHttpRequestBody(type: Type): RequestBody {
    return when (this) {
        is Unit -> toEmptyOkHttpRequestBody()
        is String -> toOkHttpRequestBody()
        is ByteArray -> toOkHttpRequestBody()
        is BufferedSource -> toOkHttpRequestBody()
        is FormRequestBody -> toOkHttpFormRequestBody()
        else -> {
            @Suppress("UNCHECKED_CAST")
            val adapter = getMoshi().adapter<T>(type)
            adapter.toOkHttpRequestBody(value = this)
        }
    }
}

private fun toEmptyOkHttpRequestBody(contentType: MediaType? = null): RequestBody {
    return object : RequestBody() {

        override fun contentLength(): Long {
            return 0
        }

        override fun contentType(): MediaType? {
            return contentType
        }

        override fun writeTo(sink: BufferedSink) {
            // Empty body: nothing to write.
        }
    }
}

private fun FormRequestBody.toOkHttpFormRequestBody(): RequestBody {
    val okHttpFormBodyBuilder = FormBody.Builder()
    // An empty form is rejected with IllegalArgumentException instead of being sent as an empty
    // body.
    require(count > 0)
    for (i in 0 until count) {
        val (fieldName, fieldValue) = formFieldEntryAt(i)
        // Encoded values are passed through as-is, and the others are percent-encoded by the
        // builder.
        val isValueEncoded = isFormFieldEncoded(i)
        if (isValueEncoded) {
            okHttpFormBodyBuilder.addEncoded(fieldName, fieldValue)
        } else {
            okHttpFormBodyBuilder.add(fieldName, fieldValue)
        }
    }
    return okHttpFormBodyBuilder.build()
}

private fun String.toOkHttpRequestBody(contentType: MediaType? = null): RequestBody {
    var charset = Charsets.UTF_8
    var contentTypeValue = contentType

    // A content type without a charset gets "; charset=utf-8" appended so the header matches the
    // UTF-8 bytes; for example, "text/plain" becomes "text/plain; charset=utf-8". With no content
    // type, UTF-8 is used and no header is set.
    if (contentTypeValue != null) {
        val resolvedCharset = contentTypeValue.charset()
        if (resolvedCharset == null) {
            contentTypeValue = "$contentTypeValue; charset=utf-8".toMediaTypeOrNull()
        } else {
            charset = resolvedCharset
        }
    }

    val bytes = toByteArray(charset)
    return bytes.toOkHttpRequestBody(contentTypeValue, 0, bytes.size)
}

private fun ByteArray.toOkHttpRequestBody(
    contentType: MediaType? = null,
    offset: Int = 0,
    byteCount: Int = size
): RequestBody {
    checkOffsetAndCount(size.toLong(), offset.toLong(), byteCount.toLong())
    return object : RequestBody() {
        override fun contentType(): MediaType? {
            return contentType
        }

        override fun contentLength(): Long {
            return byteCount.toLong()
        }

        override fun writeTo(sink: BufferedSink) {
            // Writes the array held by this body at send time; no copy is taken here.
            sink.write(this@toOkHttpRequestBody, offset, byteCount)
        }
    }
}

private fun BufferedSource.toOkHttpRequestBody(
    contentType: MediaType? = null,
    byteCount: Long = -1
): RequestBody {
    // There is no contentLength override, so the length is reported as unknown (-1). writeTo
    // consumes the source, so this body can be written only once.
    return object : RequestBody() {
        override fun contentType(): MediaType? {
            return contentType
        }

        override fun writeTo(sink: BufferedSink) {
            if (byteCount < 0) { sink.write(readByteString()) }
            else { sink.write(readByteString(byteCount)) }
        }
    }
}

private fun <T> JsonAdapter<T>.toOkHttpRequestBody(
    contentType: MediaType? = "application/json".toMediaTypeOrNull(),
    value: T
): RequestBody {
    return object : RequestBody() {
        override fun contentType(): MediaType? = contentType

        // Serializes into a scratch buffer to measure; -1 (unknown) if that fails.
        override fun contentLength(): Long {
            return try {
                Buffer().use { buffer ->
                    this@toOkHttpRequestBody.toJson(buffer, value)
                    buffer.size
                }
            } catch (_: Throwable) {
                -1
            }
        }

        /**
         * Serializes again instead of reusing the measuring buffer, so the value must not change
         * between the two calls.
         */
        override fun writeTo(sink: BufferedSink) {
            this@toOkHttpRequestBody.toJson(sink, value)
        }

    }
}
