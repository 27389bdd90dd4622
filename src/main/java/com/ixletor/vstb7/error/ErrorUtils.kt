/*
 * Offers an Error factory function with the class's own signature, forwarding every argument
 * unchanged to the Error constructor.
 */
package com.ixletor.vstb7.error

object ErrorUtils {
    @Suppress("FunctionName")
    fun Error(
        errorCode: Int,
        errorMessage: String? = null,
        contextDescription: String? = null,
        internalError: Error? = null,
    ): Error = com.ixletor.vstb7.error.Error(errorCode, errorMessage, contextDescription, internalError)
}
