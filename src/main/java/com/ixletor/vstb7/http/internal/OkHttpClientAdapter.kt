/*
 * Maps the library's log levels onto OkHttp's logging interceptor and provides an HttpClient that
 * turns builder lambdas into unstarted OkHttpCallAdapter calls. Each client owns one OkHttpClient
 * with a retry interceptor followed by a logging interceptor. All three callWith overloads funnel
 * into the Type-based one. That overload fills an OkHttpRequestAdapter.RequestBuilder, builds the
 * request, and pairs a new okhttp3.Call with the request and the response type.
 */
package com.ixletor.vstb7.http.internal

import com.ixletor.vstb7.http.Call
import com.ixletor.vstb7.http.HttpClient
import com.ixletor.vstb7.http.HttpLogLevel
import com.ixletor.vstb7.http.Request
import com.ixletor.vstb7.http.buildWith

import java.lang.reflect.Type

import kotlin.reflect.KClass

import okhttp3.OkHttpClient

import okhttp3.logging.HttpLoggingInterceptor

/**
 * The when has no else, so adding an HttpLogLevel constant stops compilation until it is mapped
 * here.
 */
fun HttpLogLevel.toLoggingInterceptorLogLevel(): HttpLoggingInterceptor.Level =
        when (this) {
            HttpLogLevel.NONE -> HttpLoggingInterceptor.Level.NONE
            HttpLogLevel.BASIC -> HttpLoggingInterceptor.Level.BASIC
            HttpLogLevel.HEADERS -> HttpLoggingInterceptor.Level.HEADERS
            HttpLogLevel.BODY -> HttpLoggingInterceptor.Level.BODY
        }

/**
 * The [HttpClient] over OkHttp: requests are built by [OkHttpRequestAdapter.RequestBuilder] and sent as
 * [OkHttpCallAdapter]s.
 */
internal class OkHttpClientAdapter(logLevel: HttpLogLevel = HttpLogLevel.NONE) : HttpClient {

    /**
     * Application interceptors run in the order they are added. The logging interceptor therefore
     * sits inside RetryInterceptor and sees each request that RetryInterceptor passes on.
     */
    private val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(RetryInterceptor(maxRetryCount = 2, baseRetryDelayMillis = 500))
        .addInterceptor(HttpLoggingInterceptor().setLevel(logLevel.toLoggingInterceptorLogLevel()))
        .build()

    @Suppress("UNCHECKED_CAST")
    override fun <ReqBody, ResBody> callWith(
        requestSerializationType: Type,
        responseDeSerializationType: Type,
        build: (Request.Builder<ReqBody>) -> Unit
    ): Call<ReqBody, ResBody> {
        // The builder is typed Any to satisfy RequestBuilder's non-null bound, since ReqBody is
        // unbounded here. Erasure makes the casts no-ops at runtime, so a body that does not fit
        // requestSerializationType only fails when it is serialized.
        val builder = OkHttpRequestAdapter.RequestBuilder<Any>(requestSerializationType)
        build(builder as Request.Builder<ReqBody>)
        val request = builder.build()
        // Creating the call sends nothing; the request goes out only on execute, enqueue or await.
        return OkHttpCallAdapter<Any, Any>(okHttpClient.newCall(request.internalRequest), request, responseDeSerializationType)
            as Call<ReqBody, ResBody>
    }

    @Deprecated("Not for external Use. Please use http.callWith extension function")
    override fun <ReqBody : Any, ResBody : Any> callWith(
        requestSerializationClass: KClass<ReqBody>,
        responseDeSerializationClass: KClass<ResBody>,
        build: (Request.Builder<ReqBody>) -> Unit
    ): Call<ReqBody, ResBody> = callWith(requestSerializationClass.java, responseDeSerializationClass.java, build)

    /**
     * Replays an already built Request into a fresh builder through buildWith, so the result is a
     * new okhttp3.Request.
     */
    override fun <ReqBody : Any, ResBody : Any> callWith(
        requestSerializationClass: KClass<ReqBody>,
        responseDeSerializationClass: KClass<ResBody>,
        request: Request<ReqBody>
    ): Call<ReqBody, ResBody> =
        callWith<ReqBody, ResBody>(requestSerializationClass.java, responseDeSerializationClass.java) { it.buildWith(request) }
}
