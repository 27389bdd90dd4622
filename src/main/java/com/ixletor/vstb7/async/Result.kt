package com.ixletor.vstb7.async

/**
 * Result is a sealed class that represents the result of a function call.
 * It can be either a success or a failure.
 */
sealed class Result<Success, Failure> {
    /**
     * Each case holds exactly one value; the type parameters shadow the outer ones.
     */
    data class Success<Success, Failure>(val value: Success): Result<Success, Failure>() // Success case
    data class Failure<Success, Failure>(val value: Failure): Result<Success, Failure>() // Failure case
}
