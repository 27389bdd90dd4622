/*
 * Sealed base of the HTTP layer's exceptions, with a kind for calls that got no usable reply,
 * which can carry the platform Error, and a kind for bodies that could not be deserialized.
 */
package com.ixletor.vstb7.http

import com.ixletor.vstb7.error.Error

sealed class HttpClientException(message: String?, cause: Throwable?) : Exception(message, cause)

/**
 * The call did not get a usable reply: a network failure, or the server's error, in [error].
 */
class CallInterruptedException(
    message: String?,
    cause: Throwable? = null,
    val error: Error? = null
) : HttpClientException(message, cause)

class ResponseDeserializationException(
    message: String?,
    cause: Throwable? = null
) : HttpClientException(message, cause)
