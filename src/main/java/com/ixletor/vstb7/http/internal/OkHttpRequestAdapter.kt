/*
 * Builds okhttp3.Request objects for the library's Request.Builder interface, wraps the result as
 * a read-only Request, and converts body objects into OkHttp RequestBody instances. RequestBuilder
 * keeps two separate pieces of state: an okhttp3.Request.Builder for method, headers and body, and
 * an HttpUrl.Builder for the URL. The two are joined only in build(). Because url() replaces the
 * URL builder, path segments and query parameters added before it are lost. Bodies are converted
 * as soon as post, put or delete is called, dispatching on the body's runtime type, with anything
 * unrecognised serialized to JSON by Moshi.
 */
package com.ixletor.vstb7.http.internal

import com.newrelic.agent.android.instrumentation.okhttp3.OkHttp3Instrumentation
import com.ixletor.vstb7.http.Request
import com.ixletor.vstb7.internal.FoundationInternals

import java.lang.reflect.Type
import java.net.URL

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

import kotlin.reflect.KClass
import com.ixletor.vstb7.http.FormRequestBody
import com.squareup.moshi.JsonAdapter
import kotlin.text.Charsets
import okhttp3.FormBody
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.BufferedSource
import okhttp3.internal.checkOffsetAndCount

/**
 * Created only by RequestBuilder.build. url, method and headers are copied from the OkHttp request
 * at construction. Headers go through Kotlin's toMap, so if a name repeats, the last value wins.
 */
internal class OkHttpRequestAdapter<RequestBody> private constructor(
    internal val internalRequest: okhttp3.Request,
    override val body: RequestBody?
) : Request<RequestBody> {
    override val url: URL = internalRequest.url.toUrl()

    override val method: String = internalRequest.method

    override val headers: Map<String, String> = internalRequest.headers.toMap()

    internal class RequestBuilder<ReqBody : Any> internal constructor(
        private val requestType: Type
    ) : Request.Builder<ReqBody> {
        private val requestBuilder: okhttp3.Request.Builder = okhttp3.Request.Builder()

        // Holds the original body object for logging and for Request.body. The OkHttp body is
        // derived from it immediately.
        private var requestBody: ReqBody? = null

    /* Each RequestBuilder gets its own
       HttpUrl.Builder.
     */
        private var urlBuilder: HttpUrl.Builder = HttpUrl.Builder()

        internal constructor(requestClass: KClass<ReqBody>) : this(requestClass.java)

        // Logs the body object's toString, not the serialized bytes sent on the wire.
        private fun logRequest(request: okhttp3.Request) {
            FoundationInternals.getLogger().trace {
                "$request\nRequest Body: $requestBody"
            }
        }

        // A null body sends DELETE with no request body.
        override fun delete(body: ReqBody?): RequestBuilder<ReqBody> {
            requestBody = body
            val reqBody = body?.let {
                it.convertToOkHttpRequestBody(requestType)
            }
            requestBuilder.delete(reqBody)
            return this
        }

        override fun get(): RequestBuilder<ReqBody> {
            requestBuilder.get()
            return this
        }

        override fun head(): RequestBuilder<ReqBody> {
            requestBuilder.head()
            return this
        }

        // header replaces any earlier value with the same name. headers() applies each entry the
        // same way, so later calls override earlier ones.
        override fun header(name: String, value: String): RequestBuilder<ReqBody> {
            requestBuilder.header(name, value)
            return this
        }

        override fun headers(headers: Map<String, String>): RequestBuilder<ReqBody> {
            headers.entries.forEach {
                requestBuilder.header(it.key, it.value)
            }
            return this
        }

        override fun pathSegment(path: String): RequestBuilder<ReqBody> {
            // addPathSegments splits on '/' and encodes each part. For example, "v1/items" appends
            // two segments to the current URL builder.
            urlBuilder.addPathSegments(path)
            return this
        }

        override fun post(body: ReqBody): RequestBuilder<ReqBody> {
            requestBody = body
            // Serialization setup happens here, before build, using the Type given to the builder.
            val reqBody = body.convertToOkHttpRequestBody(requestType)
            requestBuilder.post(reqBody)
            return this
        }

        override fun put(body: ReqBody): RequestBuilder<ReqBody> {
            requestBody = body
            val reqBody = body.convertToOkHttpRequestBody(requestType)
            requestBuilder.put(reqBody)
            return this
        }

        override fun url(url: String): RequestBuilder<ReqBody> {
            // Discards the previous URL builder, including its segments and query parameters. A
            // malformed or non-http(s) URL throws IllegalArgumentException.
            urlBuilder = url.toHttpUrl().newBuilder()
            return this
        }

        // A null value adds the name alone, as in "?flag". The encoded variant keeps existing
        // percent sequences as given.
        override fun addQueryParam(name: String, value: String?, alreadyEncoded: Boolean): RequestBuilder<ReqBody> {
            if(alreadyEncoded)
                urlBuilder.addEncodedQueryParameter(name,value)
            else
                urlBuilder.addQueryParameter(name,value)
            return this
        }

        // Appends rather than replaces, so a name already present ends up repeated.
        override fun queryParameters(params: Map<String, String>, alreadyEncoded: Boolean): RequestBuilder<ReqBody> {
            params.entries.forEach {
                addQueryParam(it.key, it.value, alreadyEncoded) }
            return this
        }

        override fun build(): OkHttpRequestAdapter<ReqBody> {
            // If url() was never called, the empty HttpUrl.Builder has no scheme or host, and
            // build throws IllegalStateException.
            requestBuilder.url(urlBuilder.build())
            val request = OkHttp3Instrumentation.build(requestBuilder)
            logRequest(request)
            return OkHttpRequestAdapter(
                request,
                requestBody
            )
        }
    }
}

/**
 * Dispatch order matters, since a type is checked only if no earlier branch matched. Unit gives an
 * empty body. String gives UTF-8 bytes with no content type. FormRequestBody gives a form body.
 * Anything else is serialized as application/json with a Moshi adapter for the given type, which
 * is used only in that branch.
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

/**
 * A length of 0 lets OkHttp send Content-Length: 0 instead of chunked encoding.
 */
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
    // An empty form throws IllegalArgumentException rather than sending an empty form body.
    require(count > 0)
    for (i in 0 until count) {
        val (fieldName, fieldValue) = formFieldEntryAt(i)
        val isValueEncoded = isFormFieldEncoded(i)
        if (isValueEncoded) {
            // addEncoded sends the name and value as given, while add percent-encodes them.
            okHttpFormBodyBuilder.addEncoded(fieldName, fieldValue)
        } else {
            okHttpFormBodyBuilder.add(fieldName, fieldValue)
        }
    }
    return okHttpFormBodyBuilder.build()
}

private fun String.toOkHttpRequestBody(contentType: MediaType? = null): RequestBody {
    // Defaults to UTF-8. A content type without a charset gets one appended, so "text/plain"
    // becomes "text/plain; charset=utf-8". Callers in this file pass none, so the body goes out as
    // UTF-8 with no content type.
    var charset = Charsets.UTF_8
    var contentTypeValue = contentType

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
    // Throws if offset and byteCount do not describe a range inside the array.
    checkOffsetAndCount(size.toLong(), offset.toLong(), byteCount.toLong())
    return object : RequestBody() {
        override fun contentType(): MediaType? {
            return contentType
        }

        override fun contentLength(): Long {
            return byteCount.toLong()
        }

        override fun writeTo(sink: BufferedSink) {
            // Reads the array on every write, so the body can be written again on retry, and
            // changes to the array after building alter what is sent.
            sink.write(this@toOkHttpRequestBody, offset, byteCount)
        }
    }
}

private fun BufferedSource.toOkHttpRequestBody(
    contentType: MediaType? = null,
    byteCount: Long = -1
): RequestBody {
    // contentLength keeps RequestBody's default of -1 (unknown), so OkHttp sends the body without
    // a known length.
    return object : RequestBody() {
        override fun contentType(): MediaType? {
            return contentType
        }

        override fun writeTo(sink: BufferedSink) {
            // -1 reads the source to its end. A positive count throws EOFException if the source
            // ends early. Either way the source is consumed, so a second write finds nothing left
            // to read.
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
         * Serializes afresh straight into the sink on every write, independently of the measuring
         * pass in contentLength.
         */
        override fun writeTo(sink: BufferedSink) {
            this@toOkHttpRequestBody.toJson(sink, value)
        }

    }
}
