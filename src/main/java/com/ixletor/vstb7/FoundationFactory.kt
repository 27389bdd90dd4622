package com.ixletor.vstb7

import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.logging.internal.AndroidLogger

/**
 * Makes the SDK's platform services: loggers, and the stores the platform code keeps its state in.
 */
open class FoundationFactory {
    fun loggerWith(configure: Logger.Builder.() -> Unit): Logger =
        AndroidLogger.AndroidBuilder().apply(configure).build()

    companion object {
        private val default = FoundationFactory()

        fun defaultPlatformFactory(): FoundationFactory = default
    }
}
