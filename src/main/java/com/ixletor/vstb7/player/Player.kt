/*
 * Contract the SDK's players share: playback control, position queries and listeners for state
 * changes and errors.
 */
package com.ixletor.vstb7.player

import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.player.model.BufferingState
import com.ixletor.vstb7.player.model.PlaybackState
import com.ixletor.vstb7.player.model.SeekPreference
import com.ixletor.vstb7.player.model.SeekingState

/**
 * A player of one media item. Positions are in milliseconds within the current window.
 */
interface Player {
    val playbackState: PlaybackState

    /** The player this one plays through (an ExoPlayer for the SDK's players). */
    val rawPlayer: Any?

    fun play()
    fun pause()

    /** Stops playback; with an error, the listeners hear it first. */
    fun stop(error: Error? = null)
    fun seek(positionMs: Long)

    /** Seeks where [seekPreference] lets the seek land; players without that choice seek exactly. */
    fun seek(positionMs: Long, seekPreference: SeekPreference?) = seek(positionMs)

    /**
     * seekForward and seekBack take no step size; each implementation picks its own.
     */
    fun seekForward()
    fun seekBack()
    fun getCurrentTimeInWindowMs(): Long
    fun getCurrentWindowDurationMs(): Long
    fun addListener(listener: Listener)
    fun removeListener(listener: Listener)

    /**
     * Both callbacks have empty bodies, so a listener overrides only what it needs.
     */
    interface Listener {
        // Each state change reports the playback, buffering and seeking states together.
        fun onStateChange(playbackState: PlaybackState, bufferingState: BufferingState, seekingState: SeekingState) {}
        fun onError(error: Error) {}
    }
}
