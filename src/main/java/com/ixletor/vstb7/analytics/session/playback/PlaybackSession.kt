/*
 * Reports one playback's lifecycle: start stores the content attributes and reports the start,
 * attachPlayer subscribes to the player's state and error callbacks, and stop unsubscribes and
 * reports the end. Every event goes through report, which puts the content attributes first, so
 * events sent before start carry no content data.
 */
package com.ixletor.vstb7.analytics.session.playback

import com.ixletor.vstb7.analytics.model.PlaybackRequest
import com.ixletor.vstb7.analytics.provider.newrelic.internal.NewRelicReporter
import com.ixletor.vstb7.analytics.session.AnalyticsSession
import com.ixletor.vstb7.analytics.session.SessionState
import com.ixletor.vstb7.analytics.session.SessionStateListener
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.model.BufferingState
import com.ixletor.vstb7.player.model.PlaybackState
import com.ixletor.vstb7.player.model.SeekingState

/**
 * The analytics of one playback: its start, the attached player's state changes and errors, and its
 * stop, each reported with the content of the request it was started with.
 */
class PlaybackSession internal constructor(
    reporter: NewRelicReporter,
    listener: SessionStateListener,
) : AnalyticsSession(reporter, listener) {

    /**
     * Replaced on every start; stays empty until the first one.
     */
    private var contentAttributes: Map<String, Any> = emptyMap()
    private var player: Player? = null

    /**
     * One listener instance per session, so removeListener in stop matches the object that
     * attachPlayer added.
     */
    private val playerListener = object : Player.Listener {
        override fun onStateChange(playbackState: PlaybackState, bufferingState: BufferingState, seekingState: SeekingState) {
            report("PlaybackStateChange", mapOf(
                "playbackState" to playbackState.name,
                "bufferingState" to bufferingState.name,
                "seekingState" to seekingState.name,
            ))
        }

        override fun onError(error: Error) {
            report("PlaybackError", error.toAttributes())
        }
    }

    fun start(request: PlaybackRequest) {
        contentAttributes = request.miscellaneousContent.toAttributes()
        moveTo(SessionState.STARTED)
        report("PlaybackStart", emptyMap())
    }

    fun attachPlayer(player: Player) {
        this.player = player
        player.addListener(playerListener)
    }

    /** Detaches the player and reports the stop, with [error] when playback ended on one. */
    fun stop(error: Error?) {
        player?.removeListener(playerListener)
        player = null
        moveTo(SessionState.STOPPED)
        // Without an error the stop event carries only the content attributes; with one, errorCode
        // and errorMessage are added.
        report("PlaybackStop", error?.toAttributes() ?: emptyMap())
    }

    private fun report(eventName: String, attributes: Map<String, Any>) {
        // On a shared key the event's own attribute wins over the content attribute.
        reporter.report(eventName, contentAttributes + attributes)
    }

    private fun Error.toAttributes(): Map<String, Any> =
        mapOf("errorCode" to errorCode, "errorMessage" to (errorMessage ?: ""))
}
