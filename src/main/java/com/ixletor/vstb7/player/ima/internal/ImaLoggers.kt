/*
 * Logger that the IMA integration classes write to, built eagerly.
 */
package com.ixletor.vstb7.player.ima.internal

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.logging.Logger

internal val logger: Logger = FoundationFactory.defaultPlatformFactory().loggerWith { tag("VSTB7_IMA") }
