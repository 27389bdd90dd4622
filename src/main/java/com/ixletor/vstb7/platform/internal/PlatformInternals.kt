/*
 * Shared internals of the platform package: its logger, the Moshi adapters for authorization data,
 * a percentage helper and the hook that makes an authorizer the default. The logger and adapters
 * are built lazily, on first use.
 */
package com.ixletor.vstb7.platform.internal

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.http.internal.getMoshi
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.platform.PlatformAuthorizer
import com.ixletor.vstb7.platform.UserAuthorizationData
import com.ixletor.vstb7.platform.oauth2.model.AuthorizationData
import com.squareup.moshi.JsonAdapter

@Suppress("ClassName")
internal object _PlatformCoreInternals {
    val logger: Logger by lazy {
        FoundationFactory.defaultPlatformFactory().loggerWith { tag("VSTB7_PLATFORM") }
    }
}

/**
 * Reads through to the lazily built logger, so the first call creates it.
 */
internal val logger: Logger get() = _PlatformCoreInternals.logger

internal val authDataAdapter: JsonAdapter<AuthorizationData> by lazy { getMoshi().adapter(AuthorizationData::class.java) }

internal val userAuthDataAdapter: JsonAdapter<UserAuthorizationData> by lazy {
    getMoshi().adapter(UserAuthorizationData::class.java)
}

/**
 * Example: percentOf(25f, 200) is 200 * 25 / 100 = 50f; the percentage is not clamped.
 */
internal fun percentOf(percentage: Float, of: Int): Float = of * percentage / 100f

/**
 * Makes a new authorizer the one the platform services use by default.
 */
internal fun PlatformAuthorizerImpl.platformAuthorizerInit() {
    PlatformAuthorizer.internalInstance = this
}
