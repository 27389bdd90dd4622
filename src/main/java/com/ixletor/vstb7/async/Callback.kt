/*
 * A one-method callback, so Kotlin callers can pass a lambda taking the value and the error.
 */
package com.ixletor.vstb7.async

/**
 * Answers an asynchronous request once: with a value, or with an error.
 */
fun interface Callback<Value, Failure> {
    fun complete(value: Value?, error: Failure?)
}
