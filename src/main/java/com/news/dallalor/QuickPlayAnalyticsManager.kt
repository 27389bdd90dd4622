/*
 * Sets up analytics once per process and gives each played video its own playback session.
 * initialize() reads the tokens, creates the application session and marks the state INITIALIZED.
 * recordStartupTime() measures the time since the first initialize() call. startAppSession() then
 * starts the application session with that value once both of those steps have run, whichever
 * comes last. startPlayback() and endPlayback() replace or stop the single playbackSession, and
 * startPlayback() calls made before initialization succeeds are dropped. All shared state is
 * guarded by one reentrant lock, so these methods may call each other while holding it.
 */
package com.news.dallalor

import android.app.Application
import android.os.SystemClock
import android.provider.Settings
import android.util.Log

import com.ixletor.vstb7.analytics.model.ApplicationMetrics
import com.ixletor.vstb7.analytics.model.CommonReportingData
import com.ixletor.vstb7.analytics.model.Device
import com.ixletor.vstb7.analytics.model.MiscellaneousContent
import com.ixletor.vstb7.analytics.model.PlatformName
import com.ixletor.vstb7.analytics.model.PlatformType
import com.ixletor.vstb7.analytics.model.PlaybackRequest
import com.ixletor.vstb7.analytics.model.PlayerStreamType
import com.ixletor.vstb7.analytics.provider.newrelic.NewRelicConfiguration
import com.ixletor.vstb7.analytics.session.app.ApplicationSession
import com.ixletor.vstb7.analytics.session.playback.PlaybackSession
import com.ixletor.vstb7.platform.model.ContentAuthorizationToken
import com.ixletor.vstb7.player.ComposablePlayer

import kotlin.UninitializedPropertyAccessException
import kotlin.concurrent.withLock

/**
 * Singleton manager for QuickPlay analytics.
 *
 * Initializes the application session once at app level and provides
 * a playback session for each video that plays.
 */
class QuickPlayAnalyticsManager private constructor(private val application: Application) : AnalyticsManaging {

    companion object {
        private const val TAG = "QPAnalyticsManager"

        @Volatile
        private var instance: QuickPlayAnalyticsManager? = null

        /**
         * Double-checked locking: the volatile read skips the monitor once the manager exists, and
         * the second null check inside synchronized stops two threads that both saw null from
         * creating two managers. Later calls return the first instance and ignore their argument.
         */
        fun getOrCreate(context: Application): QuickPlayAnalyticsManager =
            instance ?: synchronized(this) {
                instance ?: QuickPlayAnalyticsManager(context).also { instance = it }
            }
    }

    // Track app launch time for TTI calculation
    private var appLaunchTime: Long? = null
    /**
     * Time to interactive in ms, set by recordStartupTime(); startAppSession() does nothing until
     * it is non-null.
     */
    private var startupTimeMs: Long? = null

    // Track initialization state for retry logic
    private enum class InitializationState {
        /**
         * INITIALIZING is set only while the lock is held, so other threads never observe it; only
         * a nested call on the same thread could.
         */
        NOT_STARTED, INITIALIZING, INITIALIZED, FAILED
    }

    /**
     * Reentrant so that initialize() can call itself and startAppSession() without deadlocking on
     * the lock it already holds.
     */
    private val lock = java.util.concurrent.locks.ReentrantLock()
    private var initializationState = InitializationState.NOT_STARTED
    /**
     * Set once the application session has started, so later initialize() or recordStartupTime()
     * calls do not start it a second time.
     */
    private var appSessionStarted = false

    // Playback session - replaced per video
    private var playbackSession: PlaybackSession? = null

    /**
     * Returns null instead of throwing before ApplicationSession.createInstance has run, so
     * callers use ?. and silently skip their work.
     */
    private fun getAppSession(): ApplicationSession? {
        return try {
            ApplicationSession.getInstance()
        } catch (e: UninitializedPropertyAccessException) {
            // ApplicationSession instance not initialized yet (expected)
            null
        }
    }

    private fun buildApplication(): com.ixletor.vstb7.analytics.model.Application {
        val applicationKey = AnalyticsTokens.getApplicationKey()
        val applicationId = AnalyticsTokens.getApplicationId()
        return com.ixletor.vstb7.analytics.model.Application(
            "Example News",
            "1.0.0",
            "1",
            null,
            null,
            applicationId,
            applicationKey
        )
    }

    private fun buildDevice(): Device {
        // ANDROID_ID is read from secure settings on each call and passed on as the device id.
        val deviceId = Settings.Secure.getString(application.contentResolver, Settings.Secure.ANDROID_ID)
        return Device(
            platformType = PlatformType.APP,
            platformName = PlatformName.ANDROID_MOBILE,
            deviceId = deviceId
        )
    }

    /**
     * Requires INITIALIZED, otherwise returns without creating a session. For example, an asset
     * with a non-null assetKey is reported as LIVE and one with a null assetKey as VOD; the
     * content id fills both the content name and the video id.
     */
    override fun startPlayback(playbackAsset: ContentAuthorizationToken, player: ComposablePlayer) {
        lock.withLock {
            // Check initialization state
            if (initializationState != InitializationState.INITIALIZED) {
                return
            }

            // End any existing playback session
            if (playbackSession != null) {
                // Only one playback session exists at a time: the previous video's session is
                // stopped before the new one replaces it.
                stopPlaybackSession()
            }

            try {
                val playerStreamType = if (playbackAsset.assetKey != null)
                    PlayerStreamType.LIVE else PlayerStreamType.VOD

                val miscellaneousContentData = MiscellaneousContent(
                    contentName = playbackAsset.contentID,
                    genre = "clip",
                    videoId = playbackAsset.contentID,
                    programId = "prov1001",
                    streamType = playerStreamType
                )

                val playbackRequest = PlaybackRequest(
                    miscellaneousContent = miscellaneousContentData,
                )

                // Create playback session
                val session = getAppSession()?.createPlaybackSession()
                // If the application session is not available yet, this stores null and the start
                // and attach calls below are skipped.
                playbackSession = session

                session?.start(playbackRequest)
                playbackSession?.attachPlayer(player.composedPlayer)

                Log.d(TAG, "Playback session created for: ${playbackAsset.contentID}")

            } catch (e: Exception) {
                Log.e(TAG, "Failed to create playback session: ${e.message}")
            }
        }
    }

    /**
     * Expects the caller to hold lock, since it does not take it itself. The field is cleared only
     * after stop returns normally.
     */
    private fun stopPlaybackSession() {
        playbackSession?.let { session ->
            try {
                session.stop(null)
                playbackSession = null
                Log.d(TAG, "Playback session ended")
            } catch (e: Exception) {
                Log.e(TAG, "Error ending playback session: ${e.message}")
            }
        }
    }

    override fun endPlayback() {
        lock.withLock {
            stopPlaybackSession()
        }
    }

    /**
     * Calls initialize() first so that appLaunchTime is set. For example, initialize() at
     * elapsedRealtime 1000 followed by this call at 3500 gives 2500 ms. If this is the first call,
     * both times are almost equal and the TTI is about 0 ms.
     */
    fun recordStartupTime() {
        // Start initialization if not already started
        initialize()

        // Calculate startup time from when the app was launched
        val currentTime = SystemClock.elapsedRealtime()
        // Falls back to the current time, which gives 0; the clamp keeps the result non-negative.
        val launchTime = appLaunchTime ?: currentTime
        val ttiMs = (currentTime - launchTime).coerceAtLeast(0L)

        startupTimeMs = ttiMs
        Log.d(TAG, "Pending startup time calculated: ${ttiMs}ms")

        // Try to start app session now that we have the TTI value
        startAppSession()
    }

    /**
     * Can be called repeatedly: only NOT_STARTED does the work, FAILED resets and retries, and the
     * other two states just return.
     */
    fun initialize() {
        lock.withLock {
            when (initializationState) {
                InitializationState.NOT_STARTED -> {
                    Log.d(TAG, "Starting analytics initialization")

                    // Kept from the first attempt, so retries after FAILED do not move the launch
                    // time forward.
                    if (appLaunchTime == null) {
                        appLaunchTime = SystemClock.elapsedRealtime()
                        Log.d(TAG, "App launch time recorded: $appLaunchTime")
                    }

                    // Retrieve analytics tokens
                    val accountToken = AnalyticsTokens.getAccountToken()
                    val appEventType = AnalyticsTokens.getEventType()

                    // Missing tokens mark the state FAILED without touching the library, so the
                    // next initialize() or recordStartupTime() call tries again.
                    if (accountToken.isEmpty() || appEventType.isEmpty()) {
                        Log.w(TAG, "Analytics tokens not configured yet (token set: ${accountToken.isNotEmpty()}, eventType: '$appEventType') - will retry later")
                        initializationState = InitializationState.FAILED
                        return
                    }

                    initializationState = InitializationState.INITIALIZING

                    try {
                        val appConnectorConfig = NewRelicConfiguration(
                            accountToken = accountToken,
                            applicationToken = appEventType,
                            context = application
                        )

                        val sessionListener = SessionListener()

                        val commonReportingData = CommonReportingData(
                            application = buildApplication(),
                            device = buildDevice()
                        )

                        ApplicationSession.createInstance(
                            providerConfig = appConnectorConfig,
                            sessionListener = sessionListener,
                            commonReportingData = commonReportingData
                        )

                        Log.d(TAG, "Analytics initialized successfully")
                        // Must be set before startAppSession(), which returns early unless the
                        // state is INITIALIZED.
                        initializationState = InitializationState.INITIALIZED

                        // Start app session if the startup time is already available
                        startAppSession()
                    } catch (e: Exception) {
                        Log.e(TAG, "Failed to initialize analytics: ${e.message}")
                        initializationState = InitializationState.FAILED
                    }
                }

                // Resets the state to NOT_STARTED and re-enters under the same reentrant lock. The
                // nested call ends in INITIALIZED or FAILED and does not recurse again, so one
                // call makes at most one retry.
                InitializationState.FAILED -> {
                    // Retry once from FAILED state
                    Log.d(TAG, "Retrying analytics initialization from FAILED state")
                    initializationState = InitializationState.NOT_STARTED
                    initialize()
                }

                InitializationState.INITIALIZING -> {
                    // Already in progress, this is a duplicate call
                }

                InitializationState.INITIALIZED -> {
                    Log.d(TAG, "Analytics already initialized")
                }
            }
        }
    }

    /**
     * Runs from both initialize() and recordStartupTime() and acts only when initialization has
     * succeeded and startupTimeMs is set, so whichever of the two finishes second starts the
     * session.
     */
    private fun startAppSession() {
        lock.withLock {
            // Only start if analytics is initialized AND we have a TTI value AND session hasn't started yet
            if (initializationState != InitializationState.INITIALIZED) {
                return
            }

            if (appSessionStarted) {
                return
            }

            startupTimeMs?.let { tti ->
                try {
                    // If start throws, appSessionStarted stays false and a later call tries again.
                    getAppSession()?.start(ApplicationMetrics(tti))
                    appSessionStarted = true
                    Log.d(TAG, "Application session started with TTI: ${tti}ms")
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to start application session: ${e.message}")
                }
            }
        }
    }
}
