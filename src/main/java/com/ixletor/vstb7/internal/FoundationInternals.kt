package com.ixletor.vstb7.internal

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.logging.Logger

internal object FoundationInternals {
    /** Debug builds of the app set this to get call-site prefixes on every log line. */
    var isDebugBuild: Boolean = false

    val logger: Logger by lazy {
        FoundationFactory.defaultPlatformFactory().loggerWith { tag("VSTB7_FOUNDATION") }
    }
}
