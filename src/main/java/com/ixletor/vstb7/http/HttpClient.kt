/*
 * Declares the HTTP client type and its log levels, the lazily built shared client and logger, and
 * a form body read by index.
 */
package com.ixletor.vstb7.http

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.http.internal.OkHttpClientAdapter
import com.ixletor.vstb7.logging.Logger

interface HttpClient : Call.Factory

enum class HttpLogLevel { NONE, BASIC, HEADERS, BODY }

/**
 * The client the platform services share.
 */
val defaultHttpClient: HttpClient by lazy { OkHttpClientAdapter() }

internal val defaultLogger: Logger by lazy {
    FoundationFactory.defaultPlatformFactory().loggerWith { tag("VSTB7_HTTP") }
}

/**
 * A form body (application/x-www-form-urlencoded): name/value pairs in order.
 */
class FormRequestBody(
    private val fields: List<Pair<String, String>>,
    private val encoded: Boolean = false
) {
    val count: Int get() = fields.size

    /**
     * Throws IndexOutOfBoundsException for an index outside 0 until count.
     */
    fun formFieldEntryAt(index: Int): Pair<String, String> = fields[index]

    /**
     * Every field shares the one encoded flag, so index does not change the answer.
     */
    fun isFormFieldEncoded(index: Int): Boolean = encoded
}
