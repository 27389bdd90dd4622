/*
 * Keeps an OAuth access token for the platform, stores it as JSON in a key-value store and uses
 * elapsed real time to decide whether the stored token can still be returned. Both
 * ensureAuthorization overloads check the stored token first. When it cannot be used, they call
 * oAuthService.authorize with the configured id and secret, save the result and start a background
 * loop. That loop authorizes again shortly before each token expires and retries failures with
 * growing delays. The save timestamp, the refresh job and retryAttempt are shared between callers
 * and the IO coroutines, and dispose cancels all of them.
 */
package com.ixletor.vstb7.platform.internal

import android.os.SystemClock

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.async.Callback
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.http.Call
import com.ixletor.vstb7.platform.CoroutineScopeContainer
import com.ixletor.vstb7.platform.PlatformAuthConfig
import com.ixletor.vstb7.platform.PlatformAuthorizer
import com.ixletor.vstb7.platform.UserAuthorizationData
import com.ixletor.vstb7.platform.UserAuthorizationDelegate
import com.ixletor.vstb7.platform.oauth2.OAuthService
import com.ixletor.vstb7.platform.oauth2.internal.OAuthServiceImpl
import com.ixletor.vstb7.platform.oauth2.model.AuthorizationData
import com.ixletor.vstb7.store.KeyValueStore
import com.ixletor.vstb7.util.AppLifecycleEventCallback
import com.ixletor.vstb7.util.AppProcessLifecycleObserver
import com.squareup.moshi.JsonAdapter

import java.util.concurrent.TimeUnit

import kotlin.math.pow

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Internal implementation of [PlatformAuthorizer]
 *
 * This class handles token management, authentication state, and token refresh logic.
 */
internal class PlatformAuthorizerImpl(
    private val context: Any?,
    override val platformAuthConfig: PlatformAuthConfig,
    override val userAuthorizationDelegate: UserAuthorizationDelegate,
    override val disposeAuthTokenOnBackground: Boolean = false,
    override val oAuthService: OAuthService = OAuthServiceImpl(platformAuthConfig.tokenEndPoint),
    private val foundationFactory: FoundationFactory = FoundationFactory.defaultPlatformFactory(),
    private val authDataJsonAdapter: JsonAdapter<AuthorizationData> = authDataAdapter,
    private val userAuthDataJsonAdapter: JsonAdapter<UserAuthorizationData> = userAuthDataAdapter,
) : PlatformAuthorizer, CoroutineScopeContainer {

    companion object {
        private const val PLATFORM_SERVICE_STORE_NAME = "com.ixletor.vstb7platform_auth"

        private const val PLATFORM_SERVICE_STORE_ACCESS_TOKEN = "com.ixletor.vstb7platform_auth_token"

        /**
         * When true, construction launches no init coroutine and registers no lifecycle callback,
         * and dispose skips unregistering it.
         */
        var isRunningUnitTests = false
    }

    /**
     * The SupervisorJob keeps a failing child, such as the refresh loop, from cancelling the other
     * coroutines in this scope. Once dispose cancels the scope, coroutines launched in it no
     * longer run.
     */
    override val coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val platformAuthKeyValueStore: KeyValueStore =
        foundationFactory.keyValueStoreFor(PLATFORM_SERVICE_STORE_NAME, context)

    /**
     * Holds -1 until a token is saved in this process. A token left in the store from an earlier
     * process is therefore still treated as needing renewal.
     */
    private var accessTokenLasUpdateRealTime = -1L
    private var accessTokenRefreshJob: Job? = null

    // Track retry attempts for exponential backoff
    internal var retryAttempt = 0


    /**
     * Property initializers and init blocks run in declaration order. This coroutine starts on the
     * IO dispatcher before appLifecycleEventCallback is assigned.
     */
    init {
        if (!isRunningUnitTests) {
            coroutineScope.launch { platformAuthorizerInit() }
        }
    }

    private var appLifecycleEventCallback: AppLifecycleEventCallback = object : AppLifecycleEventCallback {
        override fun onAppBackground() {
            logger.warn { "PlatformCoreAppLifeCycleInterface: onAppBackground" }
            // The callback acts on the current PlatformAuthorizer.instance rather than on this
            // object, and only when that instance is a PlatformAuthorizerImpl. The
            // disposeAuthTokenOnBackground flag it reads belongs to this object.
            val authorizerImpl = PlatformAuthorizer.instance as? PlatformAuthorizerImpl
            if (authorizerImpl != null) {
                if (disposeAuthTokenOnBackground) {
                    authorizerImpl.disposeAuthToken()
                    logger.warn { "disposing auth token on background" }
                } else {
                    logger.warn { "app is in background but not disposing auth token" }
                }
            }
        }
    }

    /**
     * This block must stay below the appLifecycleEventCallback declaration, or it would register a
     * field that is not yet assigned.
     */
    init {
        if (!isRunningUnitTests) {
            AppProcessLifecycleObserver.registerAppLifecycleEventCallback(appLifecycleEventCallback)
        }

    }

    /**
     * Calculate the next delay in case of failure using exponential backoff
     * @return delay in milliseconds
     */
    internal fun calculateNextFailureDelay(): Long {
        // The counter goes up before the power is taken, so consecutive failures give 200, 400 and
        // then 800 ms.
        retryAttempt++
        val delayFactor = 2.0.pow(retryAttempt)
        return delayFactor.toLong() * 100L
    }

    /**
     * Returns the token lifetime in milliseconds minus whole seconds of percentOf's 5 percent
     * share. If that share of 3600 is 180, for example, the result is 3420000 ms.
     */
    internal fun calculateNextSuccessDelay(expiresInSeconds: Int): Long {
        return TimeUnit.SECONDS.toMillis(expiresInSeconds.toLong()) - TimeUnit.SECONDS.toMillis(
            percentOf(
                percentage = 5f,
                of = expiresInSeconds
            ).toLong()
        )
    }

    /**
     * Reads and parses the stored JSON on every access, so each use reflects the store's current
     * content. A missing or blank entry maps to AuthorizationData.EMPTY.
     */
    private val authorizationData: AuthorizationData
        get() {
            val accessToken = platformAuthKeyValueStore.getString(
                key = PLATFORM_SERVICE_STORE_ACCESS_TOKEN,
                defaultValue = ""
            )
            return if (accessToken.isEmpty()) {
                AuthorizationData.EMPTY
            } else {
                // Fails with IllegalArgumentException if the adapter returns null for the stored
                // string.
                requireNotNull(authDataJsonAdapter.fromJson(accessToken))
            }
        }

    private fun isNewAccessTokenRequired(): Boolean {
        var requiresNewAccessToken = true

        // A new token is required by default whenever nothing has been saved in this process or
        // the stored data is EMPTY.
        if (accessTokenLasUpdateRealTime != -1L && authorizationData != AuthorizationData.EMPTY) {
            logger.trace {
                "accessTokenLasUpdateRealTime = $accessTokenLasUpdateRealTime "
            }

            // Uses elapsedRealtime, which keeps counting through device sleep and ignores
            // wall-clock changes, and truncates to whole seconds.
            val realTimeSeconds =
                (TimeUnit.MILLISECONDS.toSeconds(
                    SystemClock.elapsedRealtime() - accessTokenLasUpdateRealTime
                )).toInt()


            val expiryGuardDelta = percentOf(
                percentage = 5f,
                of = authorizationData.tokenExpiresInSeconds
            ).toInt()

            val remainingTimeSeconds = authorizationData.tokenExpiresInSeconds - realTimeSeconds


            logger.trace {
                "expiryGuardDelta: $expiryGuardDelta, remainingTimeSeconds: $remainingTimeSeconds"
            }


            // Example: a 3600 s token saved 3500 s ago has 100 s left. If the guard is 180, then
            // 100 <= 180 and a new token is requested.
            requiresNewAccessToken = remainingTimeSeconds <= expiryGuardDelta

            logger.trace { "isNewAccessTokenRequired? $requiresNewAccessToken" }
        }
        return requiresNewAccessToken
    }

    internal fun saveAuthorizationData(authorizationData: AuthorizationData) {
        // The timestamp is taken before the write, so token age is measured from the moment of
        // saving, EMPTY saves included.
        accessTokenLasUpdateRealTime = SystemClock.elapsedRealtime()

        logger.trace { "accessTokenSaveRealTime = $accessTokenLasUpdateRealTime" }


        val accessToken = authDataJsonAdapter.toJson(authorizationData)
        platformAuthKeyValueStore.putString(
            key = PLATFORM_SERVICE_STORE_ACCESS_TOKEN,
            value = accessToken
        )
    }

    private fun scheduleAuthTokenRefresh(initialDelayMs: Long) {
        // The lock only covers cancelling the old job and launching its replacement, so that
        // concurrent callers end up with one scheduler. The loop itself runs outside the lock.
        synchronized(this) {
            var currentDelay = initialDelayMs

            // Cancel any existing refresh job
            accessTokenRefreshJob?.cancel()

            // Reset retry count
            retryAttempt = 0

            // Each loop pass waits currentDelay and then authorizes. A success stores the token
            // and sets the next wait from its lifetime, while a failure or exception lengthens the
            // wait through calculateNextFailureDelay.
            accessTokenRefreshJob = coroutineScope.launch {
                logger.trace { "Starting token refresh scheduler" }

                while (isActive) {
                    try {
                        logger.trace { "Next refresh attempt in currentDelay:$currentDelay " }
                        // If the job is cancelled during this delay, the catch below rethrows the
                        // cancellation, so the loop ends without counting a retry.
                        delay(currentDelay)

                        logger.trace { "Attempting token refresh (attempt $retryAttempt)" }

                        val result = oAuthService.authorize(
                            platformAuthConfig.id,
                            platformAuthConfig.secret
                        )

                        when (result) {
                            is Result.Success -> {
                                logger.trace { "Token refresh successful" }
                                saveAuthorizationData(result.value)

                                // Reset retry count on success
                                retryAttempt = 0

                                // Schedule next refresh shortly before the token expires
                                currentDelay = calculateNextSuccessDelay(result.value.tokenExpiresInSeconds)
                            }

                            is Result.Failure -> {
                                logger.info { "Token refresh failed: ${result.value}" }
                                currentDelay = calculateNextFailureDelay()
                            }
                        }
                    } catch (e: Exception) {
                        // Cancellation must propagate, otherwise cancel() or dispose would be
                        // logged as a failure and the loop would keep running.
                        if (e is CancellationException) throw e
                        logger.error { "Token refresh error: ${e.message}" }
                        currentDelay = calculateNextFailureDelay()
                    }

                    // Limit maximum retry attempts
                    if (retryAttempt >= 3) {
                        // Reached on the third consecutive failure, when retryAttempt is 3. The
                        // loop ends without waiting the 800 ms just computed, and nothing
                        // reschedules until a later ensureAuthorization fetches a new token.
                        logger.error { "Max retry attempts reached: $retryAttempt" }
                        break
                    }
                }
            }
        }
    }


    override fun dispose() {

        // Cancelling the scope also stops the refresh loop and the init coroutine.
        coroutineScope.cancel("PlatformCore Disposed")
        // Only the instance registered as the shared one clears that slot and unregisters its
        // lifecycle callback.
        if (this == PlatformAuthorizer.internalInstance) {
            PlatformAuthorizer.internalInstance = null
            if (!isRunningUnitTests) {
                AppProcessLifecycleObserver.unregisterAppLifecycleEventCallback(
                    appLifecycleEventCallback
                )
            }
        }
        logger.trace { "PlatformCore is disposed" }
    }

    fun disposeAuthToken() {
        // Storing EMPTY makes the next isNewAccessTokenRequired check return true, so the next
        // ensureAuthorization fetches a fresh token.
        saveAuthorizationData(AuthorizationData.EMPTY)
        logger.trace { "AuthorizationData = ${authorizationData}" }
    }

    /**
     * @see [PlatformAuthorizer.ensureAuthorization]
     */
    override fun ensureAuthorization(callback: Callback<AuthorizationData, Error>): Call<*, *>? {

        // On a usable stored token, the callback completes synchronously and null is returned,
        // because no request was started.
        if (!isNewAccessTokenRequired()) {
            callback.complete(authorizationData, null)
            return null
        }

        // The Call returned by authorize goes back to the caller, and the result is handled in the
        // lambda.
        return oAuthService.authorize(
            platformAuthConfig.id,
            platformAuthConfig.secret
        ) { authData, error ->
            if (authData != null) {
                saveAuthorizationData(authData)
                // A new token replaces any running scheduler. The first refresh is due at the same
                // point calculateNextSuccessDelay would give.
                scheduleAuthTokenRefresh(
                    TimeUnit.SECONDS.toMillis(
                        authData.tokenExpiresInSeconds.toLong() - percentOf(
                            percentage = 5f,
                            of = authData.tokenExpiresInSeconds
                        ).toLong()
                    )
                )
                callback.complete(authData, null)
            } else if (error != null) {
                callback.complete(null, error)
            }
        }
    }


    /**
     * Suspending counterpart of the callback overload, with the same cache check, save and
     * rescheduling.
     */
    override suspend fun ensureAuthorization(): Result<AuthorizationData, Error> {
        logger.trace { "ensureAuthorization called" }
        // Check if we have a valid token that doesn't need refreshing
        if (!isNewAccessTokenRequired()) {
            logger.trace { "from_cache" }
            return Result.Success(authorizationData)
        }

        val result = oAuthService.authorize(
            platformAuthConfig.id,
            platformAuthConfig.secret
        )

        // A failure is passed on unchanged, and neither the stored token nor the refresh job is
        // touched.
        return when (result) {
            is Result.Success -> {
                saveAuthorizationData(result.value)
                scheduleAuthTokenRefresh(
                    TimeUnit.SECONDS.toMillis(
                        result.value.tokenExpiresInSeconds.toLong() - percentOf(
                            percentage = 5f,
                            of = result.value.tokenExpiresInSeconds
                        ).toLong()
                    )
                )
                Result.Success(result.value)
            }

            is Result.Failure -> Result.Failure(result.value)
        }
    }
}
