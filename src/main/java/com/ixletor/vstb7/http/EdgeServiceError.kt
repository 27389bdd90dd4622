/*
 * Models the JSON error bodies the HTTP layer reads: the platform's error nested under header,
 * with optional details, and the proxy's flat error.
 */
package com.ixletor.vstb7.http

import com.squareup.moshi.JsonClass

/**
 * The platform's error body: {"header": {...}}. Read by the hand-kept *JsonAdapter classes.
 */
@JsonClass(generateAdapter = true)
data class EdgeServiceError(val header: Header)

/**
 * errors is nullable, so a header that comes without an errors list still parses.
 */
@JsonClass(generateAdapter = true)
data class Header(
    val source: String,
    val code: Int,
    val message: String,
    val systemTime: Long,
    val trackingId: String,
    val errors: List<ErrorDetail>?
)

@JsonClass(generateAdapter = true)
data class ErrorDetail(val code: String, val description: String)

/**
 * The error body of the proxy in front of the platform.
 */
@JsonClass(generateAdapter = true)
data class EdgeServiceProxyError(
    val code: String,
    val errorCode: Int,
    val type: String,
    val message: String
)
