package com.ixletor.vstb7.http

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.logging.Logger

/** The logger of the SDK's HTTP layer. */
val defaultLogger: Logger = FoundationFactory.defaultPlatformFactory().loggerWith { tag("VSTB7_HTTP") }
