/*
 * Declares the platform token keeper with callback and suspending forms of ensureAuthorization,
 * plus its configuration types and a process-wide instance slot. Only code inside the module can
 * set internalInstance, while instance exposes it read-only and stays null until something sets
 * it.
 */
package com.ixletor.vstb7.platform

import com.ixletor.vstb7.async.Callback
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.http.Call
import com.ixletor.vstb7.platform.oauth2.OAuthService
import com.ixletor.vstb7.platform.oauth2.model.AuthorizationData
import kotlinx.coroutines.CoroutineScope

/**
 * Keeps the app's platform access token: fetches it with the client credentials of
 * [platformAuthConfig], reuses it until shortly before it expires and renews it.
 */
interface PlatformAuthorizer {
    val platformAuthConfig: PlatformAuthConfig
    val userAuthorizationDelegate: UserAuthorizationDelegate
    val disposeAuthTokenOnBackground: Boolean
    val oAuthService: OAuthService

    /** Answers [callback] with a valid token; returns the token request, or null when none was needed. */
    fun ensureAuthorization(callback: Callback<AuthorizationData, Error>): Call<*, *>?

    suspend fun ensureAuthorization(): Result<AuthorizationData, Error>

    fun dispose()

    companion object {
        // Read on every access of instance, so a replaced authorizer is seen at once by services
        // that fetch instance each time.
        internal var internalInstance: PlatformAuthorizer? = null

        /** The authorizer the platform services use when none is passed to them. */
        val instance: PlatformAuthorizer?
            get() = internalInstance
    }
}

/**
 * The app's client credentials and the platform's token and heartbeat endpoints.
 */
data class PlatformAuthConfig(
    val id: String,
    val secret: String,
    val tokenEndPoint: String,
    val heartbeatEndPoint: String
)

/**
 * Supplies the signed-in user's authorization, for apps with user accounts.
 */
interface UserAuthorizationDelegate

/**
 * The user token model, with a generated Moshi adapter and only accessToken.
 */
@com.squareup.moshi.JsonClass(generateAdapter = true)
data class UserAuthorizationData(val accessToken: String)

interface CoroutineScopeContainer {
    val coroutineScope: CoroutineScope
}
