package com.ixletor.vstb7.http.internal

import com.newrelic.agent.android.instrumentation.okhttp3.OkHttp3Instrumentation
import com.ixletor.vstb7.http.Request
import com.ixletor.vstb7.internal.FoundationInternals

import java.lang.reflect.Type
import java.net.URL

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

import kotlin.reflect.KClass

/**
 * url, method and headers are read once from the built okhttp3.Request.
 */
internal class OkHttpRequestAdapter<RequestBody> private constructor(
    internal val internalRequest: okhttp3.Request,
    override val body: RequestBody?
) : Request<RequestBody> {
    override val url: URL = internalRequest.url.toUrl()

    override val method: String = internalRequest.method

    /**
     * For a header name that repeats, toMap keeps only the last value.
     */
    override val headers: Map<String, String> = internalRequest.headers.toMap()

    internal class RequestBuilder<ReqBody : Any> internal constructor(
        requestType: Type
    ) : Request.Builder<ReqBody> {
        private val requestType = requestType
        private val requestBuilder: okhttp3.Request.Builder = okhttp3.Request.Builder()

        // The caller's original body, kept for logging and the `body` property. The request itself
        // carries the converted form.
        private var requestBody: ReqBody? = null

    /* Each RequestBuilder gets its own
       HttpUrl.Builder.
     */
        private var urlBuilder: HttpUrl.Builder = HttpUrl.Builder()

        internal constructor(requestClass: KClass<ReqBody>) : this(requestClass.java)

        private fun logRequest(request: okhttp3.Request) {
            FoundationInternals.logger.trace {
                "$request\nRequest Body: $requestBody"
            }
        }

        // A null body sends a DELETE with no body.
        override fun delete(body: ReqBody?): RequestBuilder<ReqBody> {
            requestBody = body
            val requestBody = body?.let {
                convertToOkHttpRequestBody(it, requestType)
            }
            requestBuilder.delete(requestBody)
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

        override fun header(name: String, value: String): RequestBuilder<ReqBody> {
            // Replaces earlier values for the same name. headers() applies the same rule to each
            // entry.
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
            // addPathSegments splits on '/', so "a/b" adds two segments.
            urlBuilder.addPathSegments(path)
            return this
        }

        override fun post(body: ReqBody): RequestBuilder<ReqBody> {
            requestBody = body
            val reqBody = convertToOkHttpRequestBody(body, requestType)
            requestBuilder.post(reqBody)
            return this
        }

        override fun put(body: ReqBody): RequestBuilder<ReqBody> {
            requestBody = body
            val reqBody = convertToOkHttpRequestBody(body, requestType)
            requestBuilder.put(reqBody)
            return this
        }

        // Replaces the whole URL builder, so path segments and query parameters added before this
        // call are lost. Call url() first.
        override fun url(url: String): RequestBuilder<ReqBody> {
            urlBuilder = url.toHttpUrl().newBuilder()
            return this
        }

        // When alreadyEncoded is true, percent-encoding is skipped. A null value adds the name
        // with no value.
        override fun addQueryParam(name: String, value: String?, alreadyEncoded: Boolean): RequestBuilder<ReqBody> {
            if(alreadyEncoded)
                urlBuilder.addEncodedQueryParameter(name,value)
            else
                urlBuilder.addQueryParameter(name,value)
            return this
        }

        override fun queryParameters(params: Map<String, String>, alreadyEncoded: Boolean): RequestBuilder<ReqBody> {
            params.entries.forEach {
                addQueryParam(it.key, it.value, alreadyEncoded) }
            return this
        }

        override fun build(): OkHttpRequestAdapter<ReqBody> {
            // If url() was never called, the builder has no scheme or host, and build() throws
            // IllegalStateException.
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
