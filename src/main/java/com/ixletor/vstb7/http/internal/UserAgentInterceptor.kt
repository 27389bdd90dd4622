/*
 * An OkHttp interceptor that sets the User-Agent header on each request it handles, replacing any
 * existing value, and then passes the rebuilt request down the chain.
 */
package com.ixletor.vstb7.http.internal

import com.newrelic.agent.android.instrumentation.okhttp3.OkHttp3Instrumentation

import okhttp3.Interceptor
import okhttp3.Response

internal class UserAgentInterceptor(
    private val userAgent: String
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        val requestBuilder = originalRequest.newBuilder().header("User-Agent", userAgent)
        val newRequest = OkHttp3Instrumentation.build(requestBuilder)
        return chain.proceed(newRequest)
    }
}
