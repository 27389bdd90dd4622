/*
 * Holds SDK-wide internals: a fixed debug flag and a logger tagged VSTB7_FOUNDATION that is built
 * on first use.
 */
package com.ixletor.vstb7.internal

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.logging.Logger

internal object FoundationInternals {
    /** Nothing turns this on, so only errors get call-site prefixes. */
    val isDebugBuild = false

    private val foundationLogger: Logger by lazy {
        FoundationFactory.defaultPlatformFactory().loggerWith { tag("VSTB7_FOUNDATION") }
    }

    fun getLogger(): Logger = foundationLogger
}
