package com.ixletor.vstb7.http.internal

import com.ixletor.vstb7.http.HttpLogLevel

import okhttp3.logging.HttpLoggingInterceptor

/**
 * One-to-one mapping. The `when` has no else branch, so a new HttpLogLevel value will not compile
 * until it is mapped here.
 */
fun HttpLogLevel.toLoggingInterceptorLogLevel(): HttpLoggingInterceptor.Level =
        when (this) {
            HttpLogLevel.NONE -> HttpLoggingInterceptor.Level.NONE
            HttpLogLevel.BASIC -> HttpLoggingInterceptor.Level.BASIC
            HttpLogLevel.HEADERS -> HttpLoggingInterceptor.Level.HEADERS
            HttpLogLevel.BODY -> HttpLoggingInterceptor.Level.BODY
        }
