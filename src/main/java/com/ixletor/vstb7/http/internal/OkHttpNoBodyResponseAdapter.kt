/*
 * Wraps an OkHttp response, reading status, message and headers from it on each access while body
 * stays null.
 */
package com.ixletor.vstb7.http.internal

import com.ixletor.vstb7.http.Response

/**
 * A reply whose body could not be read as the expected type: status and headers only.
 */
internal class OkHttpNoBodyResponseAdapter<T>(private val internalResponse: okhttp3.Response) : Response<T> {
    override val body: T? = null
    override val code: Int get() = internalResponse.code
    /**
     * Repeated header names collapse into one map entry, keeping the last value.
     */
    override val headers: Map<String, String> get() = internalResponse.headers.toMap()
    override val message: String get() = internalResponse.message
    override val isSuccessful: Boolean get() = internalResponse.isSuccessful
}
