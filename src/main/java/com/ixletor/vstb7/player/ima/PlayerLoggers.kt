package com.ixletor.vstb7.player.ima

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.logging.Logger

/** The logger of the players the SDK builds. */
val defaultPlayerLogger: Logger = FoundationFactory.defaultPlatformFactory().loggerWith { tag("VSTB7_PLAYER") }
