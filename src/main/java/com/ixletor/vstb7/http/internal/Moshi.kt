/*
 * Builds one Moshi instance on first use and shares it; the reflection factory is added last, so
 * other adapters are tried before it.
 */
package com.ixletor.vstb7.http.internal

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

/**
 * Models with @JsonClass(generateAdapter = true) use their hand-kept XJsonAdapter; other Kotlin
 * models are read by reflection.
 */
private val sharedMoshi: Moshi by lazy { Moshi.Builder().addLast(KotlinJsonAdapterFactory()).build() }

internal fun getMoshi(): Moshi = sharedMoshi
