/*
 * Runs one playback session's heartbeat on the main dispatcher: player state callbacks start or
 * pause a repeating pulse, each pulse launches an authorized POST to the heartbeat endpoint, and
 * the answer's action may stop the player with an error. A STOPPING or IDLE state removes the
 * listener and cancels the scope, which ends the manager for good.
 */
package com.ixletor.vstb7.heartbeat

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.heartbeat.internal.action.HeartbeatActionHandler
import com.ixletor.vstb7.heartbeat.internal.model.HeartbeatRequest
import com.ixletor.vstb7.heartbeat.internal.model.HeartbeatResponse
import com.ixletor.vstb7.heartbeat.model.HeartbeatConfiguration
import com.ixletor.vstb7.http.defaultHttpClient
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.platform.PlatformAuthorizer
import com.ixletor.vstb7.platform.awaitPlatformResult
import com.ixletor.vstb7.platform.resolveServiceSingleDataResult
import com.ixletor.vstb7.platform.singleDataAuthorizedCallWith
import com.ixletor.vstb7.player.ComposablePlayer
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.model.BufferingState
import com.ixletor.vstb7.player.model.PlaybackState
import com.ixletor.vstb7.player.model.SeekingState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private val heartbeatLogger: Logger by lazy {
    FoundationFactory.defaultPlatformFactory().loggerWith { tag("VSTB7_HEARTBEAT") }
}

/**
 * The heartbeat of one playback session. While [player] plays (STARTED), it sends the session's
 * heartbeat token every pulseInterval to the platform's heartbeat endpoint with the authorizer's
 * bearer token; an abort answer stops the player with the action's error. When the player stops
 * (STOPPING or IDLE) the manager lets go of the player and ends.
 */
class HeartbeatManager internal constructor(
    private val sessionId: String,
    private val appGuid: String,
    private val heartbeatToken: String,
    private val heartbeatConfig: HeartbeatConfiguration,
    private val platformAuthorizer: PlatformAuthorizer,
    private val player: ComposablePlayer
) : Player.Listener {

    /**
     * SupervisorJob keeps a failed send from cancelling the pulse or the other sends; cancelling
     * the scope ends them all.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private var pulse: Job? = null

    init {
        // Registering in the constructor means callbacks can arrive before the creator gets the
        // reference back.
        player.addListener(this)
    }

    override fun onStateChange(playbackState: PlaybackState, bufferingState: BufferingState, seekingState: SeekingState) {
        when (playbackState) {
            // The null check keeps repeated STARTED callbacks from launching a second loop.
            PlaybackState.STARTED -> if (pulse == null) pulse = scope.launch { beat() }
            PlaybackState.STOPPING, PlaybackState.IDLE -> {
                heartbeatLogger.trace { "Heartbeat of $sessionId ends: the player stopped" }
                player.removeListener(this)
                // Once cancelled, the scope runs no new work, and with the listener gone no
                // further states arrive.
                scope.cancel()
            }
            else -> {
                // Any other playback state pauses the pulse; the next STARTED starts a fresh loop
                // that waits a full interval first.
                pulse?.cancel()
                pulse = null
            }
        }
    }

    /** Every pulseInterval a heartbeat goes out; a slow answer does not hold back the next one. */
    private suspend fun beat() {
        while (true) {
            // pulseInterval is in milliseconds: with 30000 the first beat goes out 30 s after
            // STARTED, then one every 30 s.
            delay(heartbeatConfig.pulseInterval)
            // Sends run as children of the scope, not of the pulse job, so a pause cancels the
            // loop but not sends already under way.
            scope.launch { send() }
        }
    }

    private suspend fun send() {
        val result = defaultHttpClient.singleDataAuthorizedCallWith<HeartbeatRequest, HeartbeatResponse?>(platformAuthorizer) {
            url(platformAuthorizer.platformAuthConfig.heartbeatEndPoint)
            post(HeartbeatRequest(heartbeatToken, appGuid, heartbeatConfig.withCustomId))
        }.awaitPlatformResult().resolveServiceSingleDataResult()

        when (result) {
            is Result.Success -> HeartbeatActionHandler.handleAction(result.value.action, heartbeatLogger) { error ->
                player.stop(error)
            }
            // A failed heartbeat leaves the playback as it is; the next pulse tries again.
            is Result.Failure -> heartbeatLogger.warn { "Heartbeat of $sessionId failed: ${result.value}" }
        }
    }
}
