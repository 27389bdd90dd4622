/*
 * Describes an SDK error that can chain a causing error, with a readable string form.
 */
package com.ixletor.vstb7.error

/**
 * An SDK error: a code, its message, what was being done and the error that caused it.
 */
open class Error(
    val errorCode: Int,
    val errorMessage: String? = null,
    val contextDescription: String? = null,
    val internalError: Error? = null,
) {
    override fun toString(): String =
        "Error(0x${Integer.toHexString(errorCode)}, $errorMessage" +
            (contextDescription?.let { ", $it" } ?: "") + (internalError?.let { ", caused by $it" } ?: "") + ")"

    companion object {
        fun create(errorCode: Int, errorMessage: String? = null): Error = Error(errorCode, errorMessage)
    }
}
