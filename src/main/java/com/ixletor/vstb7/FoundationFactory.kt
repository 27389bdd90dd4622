/*
 * Builds the SDK's loggers and key-value stores, and hands out one shared default factory through
 * its companion. loggerWith runs the caller's block on a fresh Android builder before building, so
 * each call returns its own logger with its own tag and levels.
 */
package com.ixletor.vstb7

import android.content.Context
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.logging.internal.AndroidLogger
import com.ixletor.vstb7.store.KeyValueStore
import com.ixletor.vstb7.store.SharedPreferencesKeyValueStore

/**
 * Makes the SDK's platform services: loggers, and the stores the platform code keeps its state in.
 */
open class FoundationFactory {
    fun loggerWith(configure: Logger.Builder.() -> Unit): Logger =
        AndroidLogger.AndroidBuilder().apply(configure).build()

    /** A store kept in the app's shared preferences of that name; [context] is an Android Context. */
    fun keyValueStoreFor(name: String, context: Any?): KeyValueStore =
        SharedPreferencesKeyValueStore((context as Context).getSharedPreferences(name, Context.MODE_PRIVATE))

    companion object {
        // Created once with the companion; every defaultPlatformFactory call returns this same
        // instance, which the SDK's lazy loggers build from.
        private val default = FoundationFactory()

        fun defaultPlatformFactory(): FoundationFactory = default
    }
}
