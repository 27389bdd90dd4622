/*
 * Response envelopes for platform services: every answer carries a ResponseHeader along with no
 * data, one optional item or a list. ResponseUtils judges a response and turns its sub-errors into
 * one Error.
 */
package com.ixletor.vstb7.platform.model

import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.http.ErrorDetail
import com.squareup.moshi.Json

/**
 * A platform service's answer: a header, and for most services data.
 */
interface DataResponse {
    val header: ResponseHeader
}

/**
 * The header of every platform answer, errors included; a service failure lists its sub-errors.
 */
data class ResponseHeader(
    val code: Int,
    val message: String,
    @Json(name = "system_time") val systemTime: Long = -1,
    @Json(name = "errors") val subErrors: List<ErrorDetail>? = null
)

data class NoDataResponse(override val header: ResponseHeader) : DataResponse

data class SingleDataResponse<T>(override val header: ResponseHeader, val data: T? = null) : DataResponse

data class MultiDataResponse<T>(override val header: ResponseHeader, val data: List<T>) : DataResponse

/**
 * Example for toError: a first sub-error with code "E12" becomes Error(-1, its description), and
 * no sub-errors at all gives Error(-1, "Unknown Error Occurred").
 */
object ResponseUtils {
    /**
     * True whenever subErrors is null or empty; the header code plays no part.
     */
    fun isSuccess(response: DataResponse): Boolean = response.header.subErrors.isNullOrEmpty()

    /** The first sub-error, with the platform's code. */
    fun toError(subErrors: List<ErrorDetail>?): Error = subErrors?.firstOrNull()
        ?.let { Error(it.code.toIntOrNull() ?: -1, it.description) }
        ?: Error(-1, "Unknown Error Occurred")
}
