/*
 * Drives a player adapter through a three-part state machine: playback, buffering and seeking,
 * each a separate sub-machine with its own state enum. Each handler maps the current state and an
 * incoming event to a TransitionInfo that names the next state and carries a block of adapter
 * calls, or to null. Playback transitions share mutable flags on PlayerContext
 * (isPlaybackPauseRequired, isStreamEnded) and the adapter's playbackProperties, so a flag set by
 * one event changes what a later event does. A typical path is IDLE, LOADING, LOADED, then STARTED
 * or PAUSED, with STOPPING leading back to IDLE.
 */
package com.ixletor.vstb7.player.internal

import androidx.media3.common.util.UnstableApi
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.audio.browser.internal.AudioContentMediaControllerAdapter
import com.ixletor.vstb7.player.internal.PlayerEvent.PlaybackEvent
import com.ixletor.vstb7.player.internal.PlayerEvent.RawPlayerEvent
import com.ixletor.vstb7.player.internal.PlayerEvent.UserEvent
import com.ixletor.vstb7.player.internal.PlayerEvent.UserEvent.Seek
import com.ixletor.vstb7.player.internal.PlayerEvent.UserEvent.SeekBack
import com.ixletor.vstb7.player.internal.PlayerEvent.UserEvent.SeekForward
import com.ixletor.vstb7.player.internal.PlayerEvent.UserEvent.SeekToLiveEdge
import com.ixletor.vstb7.player.internal.exo.ExoPlayerAdapter
import com.ixletor.vstb7.player.model.BufferingState
import com.ixletor.vstb7.player.model.PlaybackState
import com.ixletor.vstb7.player.model.SeekingState
import com.ixletor.vstb7.util.StateMachine
import com.ixletor.vstb7.util.TransitionInfo

/**
 * Playback handler: every state answers a fixed set of events and returns null for the rest.
 * Several events keep the current state and only run their block, such as seeks or a pause that
 * arrives while LOADING.
 */
@UnstableApi
private val playbackTransitionHandler = { context: PlayerContext, state: PlaybackState, event: PlayerEvent ->
    val corePlayerLogger = context.logger

    corePlayerLogger.trace { "State = $state, Event = $event" }

    when (state) {
        // Nothing is loaded yet, so Load and Play both start loading; they differ only in whether
        // autoPlayOnLoad is set first.
        PlaybackState.IDLE -> when (event) {
            // A new load drops a pause recorded during an earlier LOADING that was stopped.
            UserEvent.Load -> TransitionInfo(PlaybackState.LOADING) {
                context.isPlaybackPauseRequired = false
                context.playerAdapter.load()
            }
            UserEvent.Play -> TransitionInfo(PlaybackState.LOADING) {
                // tell the playback layer that play is requested as soon as possible
                context.playerAdapter.playbackProperties = context.playerAdapter.playbackProperties.copy(autoPlayOnLoad = true)
                context.isPlaybackPauseRequired = false
                context.playerAdapter.load()
            }
            UserEvent.Stop -> TransitionInfo(PlaybackState.STOPPING) {
                corePlayerLogger.trace { "Stopping Playback" }
                context.playerAdapter.stop()
            }
            is Seek -> TransitionInfo(PlaybackState.IDLE) {
                // No media is loaded, so the position is stored in playbackProperties instead of
                // calling seek(); LOADING handles Seek the same way.
                context.playerAdapter.playbackProperties = context.playerAdapter.playbackProperties.copy(seekPosMillis = event.seekPosMillis)
            }
            is PlaybackEvent.PlaybackReady -> TransitionInfo(PlaybackState.LOADED) {
                corePlayerLogger.trace { "Playback Ready" }
                // Unlike PlaybackReady in LOADING, this path plays without checking
                // autoPlayOnLoad.
                context.playerAdapter.play()
            }
            else -> null
        }
        // Loading has started but the player is not ready, so user intents are recorded for later
        // instead of being sent to the adapter.
        PlaybackState.LOADING -> when (event) {
            is Seek -> TransitionInfo(PlaybackState.LOADING) {
                context.playerAdapter.playbackProperties = context.playerAdapter.playbackProperties.copy(seekPosMillis = event.seekPosMillis)
            }
            UserEvent.Stop -> TransitionInfo(PlaybackState.STOPPING) {
                corePlayerLogger.trace { "Stopping Playback" }
                context.playerAdapter.stop()
            }
            is UserEvent.Abort -> TransitionInfo(PlaybackState.STOPPING) {
                corePlayerLogger.trace { "Aborting Playback with ${event.error}" }
                context.playerAdapter.stop()
                // get() may return null, and those listeners are skipped; every error path in this
                // handler notifies listeners this way.
                context.listeners.forEach { it.get()?.onError(event.error) }
            }
            // The player went idle without a request from this machine, so the adapter is disposed
            // rather than stopped; STOPPING then expects PlaybackIdle or PlayerDisposed to reach
            // IDLE.
            PlaybackEvent.PlaybackIdle -> TransitionInfo(PlaybackState.STOPPING) {
                corePlayerLogger.trace { "Playback Stopped Externally" }
                context.playerAdapter.dispose()
            }
            PlaybackEvent.PlaybackReady -> TransitionInfo(PlaybackState.LOADED) {
                corePlayerLogger.trace { "Playback Ready with auto play on load: ${context.playerAdapter.playbackProperties.autoPlayOnLoad}" }
                // autoPlayOnLoad is true only if an IDLE Play set it, so a plain Load reaches
                // LOADED without starting playback.
                if (context.playerAdapter.playbackProperties.autoPlayOnLoad) {
                    context.playerAdapter.play()
                }
            }
            UserEvent.Pause -> TransitionInfo(PlaybackState.LOADING) {
                corePlayerLogger.trace { "Received signal to pause playback while still in LOADING state"}
                // The pause cannot be sent to the adapter yet; transitionToPausedOrStartedState
                // reads this flag once rendering starts and turns it into a real pause.
                context.isPlaybackPauseRequired = true
            }
            is PlaybackEvent.PlaybackError -> TransitionInfo(PlaybackState.STOPPING) {
                corePlayerLogger.trace { "Error ${event.error}" }
                context.playerAdapter.stop()
                context.listeners.forEach { it.get()?.onError(event.error) }
            }
            else -> null
        }
        // Ready but not rendering: STARTED or PAUSED is chosen only when PlaybackRenderStart or
        // RawPlayerEvent.Play arrives.
        PlaybackState.LOADED -> when (event) {
            UserEvent.Play -> TransitionInfo(PlaybackState.LOADED) {
                // Rewinds only after STARTED saw PlaybackEnded with repeat enabled; clearing
                // isStreamEnded first makes a second Play before the next end skip the rewind.
                if (context.playerAdapter.repeatPlaybackOnStreamEnd && context.isStreamEnded) {
                    context.isStreamEnded = false
                    context.playerAdapter.seek(0L)
                }
                // The state stays LOADED after play(); the move to STARTED waits for the
                // render-start or raw play event.
                context.playerAdapter.play()
            }
            UserEvent.Stop -> TransitionInfo(PlaybackState.STOPPING) {
                corePlayerLogger.trace { "Stopping Playback" }
                context.playerAdapter.stop()
            }
            is Seek -> TransitionInfo(PlaybackState.LOADED) {
                corePlayerLogger.trace { "Seeking" }
                context.playerAdapter.seek(event.seekPosMillis, event.seekPreference)
            }
            is SeekToLiveEdge -> TransitionInfo(PlaybackState.LOADED) {
                corePlayerLogger.trace { "Seeking To Default Live Position" }
                context.playerAdapter.seekToLiveEdge()
            }
            is SeekForward -> TransitionInfo(PlaybackState.LOADED) {
                corePlayerLogger.trace { "Seeking Forward" }
                context.playerAdapter.seekForward()
            }
            is SeekBack -> TransitionInfo(PlaybackState.LOADED) {
                corePlayerLogger.trace { "Seeking Back" }
                context.playerAdapter.seekBack()
            }
            is UserEvent.Abort -> TransitionInfo(PlaybackState.STOPPING) {
                corePlayerLogger.trace { "Aborting Playback with ${event.error}" }
                context.playerAdapter.stop()
                context.listeners.forEach { it.get()?.onError(event.error) }
            }
            // Rendering has begun, so a pause requested during LOADING is applied now, or playback
            // counts as STARTED.
            PlaybackEvent.PlaybackRenderStart -> transitionToPausedOrStartedState(context, corePlayerLogger)
            is PlaybackEvent.PlaybackError -> TransitionInfo(PlaybackState.STOPPING) {
                corePlayerLogger.trace { "Playback Error ${event.error}" }
                context.playerAdapter.stop()
                context.listeners.forEach { it.get()?.onError(event.error) }
            }
            PlaybackEvent.PlaybackIdle -> TransitionInfo(PlaybackState.STOPPING) {
                corePlayerLogger.trace { "Playback Stopped Externally" }
                context.playerAdapter.dispose()
            }
            RawPlayerEvent.Play -> transitionToPausedOrStartedState(context, corePlayerLogger)
            // A pause already made outside this machine is recorded, not issued again through
            // pause().
            RawPlayerEvent.Pause -> TransitionInfo(PlaybackState.PAUSED) {
                corePlayerLogger.trace { "Playback Paused Externally" }
                // Only an ExoPlayerAdapter gets its paused flag updated; with any other adapter
                // the block changes nothing besides logging.
                if (context.playerAdapter is ExoPlayerAdapter) {
                    (context.playerAdapter as ExoPlayerAdapter).setPlaybackPaused(true)
                }
            }
            else -> null
        }
        // Playing: user and raw pauses lead to PAUSED, seeks keep STARTED, and an end of source
        // returns to LOADED.
        PlaybackState.STARTED -> when (event) {
            UserEvent.Pause -> TransitionInfo(PlaybackState.PAUSED) {
                context.playerAdapter.pause()
            }
            RawPlayerEvent.Pause -> TransitionInfo(PlaybackState.PAUSED) {
                corePlayerLogger.trace { "Playback Paused Externally" }
                if (context.playerAdapter is ExoPlayerAdapter) {
                    (context.playerAdapter as ExoPlayerAdapter).setPlaybackPaused(true)
                }
            }
            is Seek -> TransitionInfo(PlaybackState.STARTED) {
                corePlayerLogger.trace { "Seeking" }
                context.playerAdapter.seek(event.seekPosMillis, event.seekPreference)
            }
            SeekToLiveEdge -> TransitionInfo(PlaybackState.STARTED) {
                corePlayerLogger.trace { "Seek To Default Live Position" }
                context.playerAdapter.seekToLiveEdge()
            }
            is SeekForward -> TransitionInfo(PlaybackState.STARTED) {
                corePlayerLogger.trace { "Seeking Forward" }
                context.playerAdapter.seekForward()
            }
            is SeekBack -> TransitionInfo(PlaybackState.STARTED) {
                corePlayerLogger.trace { "Seeking Back" }
                context.playerAdapter.seekBack()
            }
            UserEvent.Stop -> TransitionInfo(PlaybackState.STOPPING) {
                corePlayerLogger.trace { "Stopping Playback" }
                context.playerAdapter.stop()
            }
            is UserEvent.Abort -> TransitionInfo(PlaybackState.STOPPING) {
                corePlayerLogger.trace { "Aborting Playback with ${event.error}" }
                context.playerAdapter.stop()
                context.listeners.forEach { it.get()?.onError(event.error) }
            }
            // Going back to LOADED means a later Play is handled by the LOADED branch, which can
            // rewind to 0.
            PlaybackEvent.PlaybackEnded -> TransitionInfo(PlaybackState.LOADED) {
                corePlayerLogger.trace { "Ending Playback - End of Source" }
                // Only this STARTED path sets isStreamEnded; the LOADED Play branch reads it and
                // clears it.
                context.isStreamEnded = true
                context.listeners.forEach { it.get()?.onStreamEnded() }
            }
            PlaybackEvent.PlaybackIdle -> TransitionInfo(PlaybackState.STOPPING) {
                corePlayerLogger.trace { "Playback Stopped Externally" }
                context.playerAdapter.dispose()
            }
            is PlaybackEvent.PlaybackError -> TransitionInfo(PlaybackState.STOPPING) {
                corePlayerLogger.trace { "Playback Error ${event.error}" }
                context.playerAdapter.stop()
                context.listeners.forEach { it.get()?.onError(event.error) }
            }
            is RawPlayerEvent.Stop -> TransitionInfo(PlaybackState.STOPPING) {
                corePlayerLogger.trace { "Playback Stopped Externally" }
                // An external stop still goes through the adapter's stop(), so STOPPING can wait
                // for the following PlaybackIdle.
                context.playerAdapter.stop()
            }
            else -> null
        }
        // Paused: seeks keep PAUSED, Play and raw play return to STARTED, and stop, abort, error
        // or idle lead to STOPPING.
        PlaybackState.PAUSED -> when (event) {
            UserEvent.Play -> TransitionInfo(PlaybackState.STARTED) {
                context.playerAdapter.play()
            }
            RawPlayerEvent.Play -> TransitionInfo(PlaybackState.STARTED) {
                corePlayerLogger.trace { "Playback Started Externally" }
                // Mirrors the external resume onto the adapter's paused flag instead of calling
                // play(), and only for an ExoPlayerAdapter.
                if (context.playerAdapter is ExoPlayerAdapter) {
                    (context.playerAdapter as ExoPlayerAdapter).setPlaybackPaused(false)
                }
            }
            is Seek -> TransitionInfo(PlaybackState.PAUSED) {
                corePlayerLogger.trace { "Seeking" }
                context.playerAdapter.seek(event.seekPosMillis, event.seekPreference)
            }
            is SeekToLiveEdge -> TransitionInfo(PlaybackState.PAUSED) {
                corePlayerLogger.trace { "Seeking To Default Live Position" }
                context.playerAdapter.seekToLiveEdge()
            }
            is SeekForward -> TransitionInfo(PlaybackState.PAUSED) {
                corePlayerLogger.trace { "Seeking Forward" }
                context.playerAdapter.seekForward()
            }
            is SeekBack -> TransitionInfo(PlaybackState.PAUSED) {
                corePlayerLogger.trace { "Seeking Back" }
                context.playerAdapter.seekBack()
            }
            UserEvent.Stop -> TransitionInfo(PlaybackState.STOPPING) {
                corePlayerLogger.trace { "Playback Stopping" }
                context.playerAdapter.stop()
            }
            PlaybackEvent.PlaybackIdle -> TransitionInfo(PlaybackState.STOPPING) {
                corePlayerLogger.trace { "Playback Stopped Externally" }
                context.playerAdapter.dispose()
            }
            is UserEvent.Abort -> TransitionInfo(PlaybackState.STOPPING) {
                corePlayerLogger.trace { "Aborting Playback with ${event.error}" }
                context.playerAdapter.stop()
                context.listeners.forEach { it.get()?.onError(event.error) }
            }
            // Unlike the same event in STARTED, isStreamEnded is left unchanged and listeners are
            // not told, so a later Play in LOADED rewinds only if the flag was already set.
            PlaybackEvent.PlaybackEnded -> TransitionInfo(PlaybackState.LOADED) {
                corePlayerLogger.trace { "Playback Ending - End of Source" }
            }
            is PlaybackEvent.PlaybackError -> TransitionInfo(PlaybackState.STOPPING) {
                corePlayerLogger.trace { "Playback Error ${event.error}" }
                context.playerAdapter.stop()
                context.listeners.forEach { it.get()?.onError(event.error) }
            }
            is PlaybackEvent.PlaybackReady -> {
                // With an AudioContentMediaControllerAdapter, a ready signal while paused moves to
                // LOADED and starts playback; the next render start or raw play then picks STARTED
                // or PAUSED.
                if (context.playerAdapter is AudioContentMediaControllerAdapter) {
                    TransitionInfo(PlaybackState.LOADED) {
                        corePlayerLogger.trace { "Playback Ready" }
                        (context.playerAdapter as AudioContentMediaControllerAdapter).play()
                    }
                } else {
                    // Other adapters stay PAUSED, and the TransitionInfo has no block, so nothing
                    // runs.
                    TransitionInfo(PlaybackState.PAUSED)
                }
            }
            else -> null
        }
        // Waiting for the player to finish stopping; an idle, disposed or error event completes
        // the return to IDLE.
        PlaybackState.STOPPING -> when (event) {
            PlaybackEvent.PlaybackEnded -> TransitionInfo(PlaybackState.LOADED) {
                corePlayerLogger.trace { "Playback Ending - End of Source" }
            }
            PlaybackEvent.PlaybackIdle -> TransitionInfo(PlaybackState.IDLE) {
                corePlayerLogger.trace { "Playback Stopped" }
                // This is where a stop requested from another state ends: the adapter is disposed
                // once the player reports idle.
                context.playerAdapter.dispose()
            }
            is PlaybackEvent.PlaybackError -> TransitionInfo(PlaybackState.IDLE) {
                corePlayerLogger.trace { "Playback Error ${event.error}" }
                context.playerAdapter.dispose()
                context.listeners.forEach { it.get()?.onError(event.error) }
            }
            // Play or pause events from outside the machine during stopping leave STOPPING for
            // STARTED or PAUSED, with the ExoPlayerAdapter paused flag kept in step.
            RawPlayerEvent.Play -> TransitionInfo(PlaybackState.STARTED) {
                corePlayerLogger.trace { "Playback Started Externally" }
                if (context.playerAdapter is ExoPlayerAdapter) {
                    (context.playerAdapter as ExoPlayerAdapter).setPlaybackPaused(false)
                }
            }
            RawPlayerEvent.Pause -> TransitionInfo(PlaybackState.PAUSED) {
                corePlayerLogger.trace { "Playback Paused Externally" }
                if (context.playerAdapter is ExoPlayerAdapter) {
                    (context.playerAdapter as ExoPlayerAdapter).setPlaybackPaused(true)
                }
            }
            // The adapter is already disposed, so reaching IDLE needs no further calls.
            PlaybackEvent.PlayerDisposed -> TransitionInfo(PlaybackState.IDLE) {
                corePlayerLogger.trace { "Playback Disposed" }
            }
            else -> null
        }
    }
}

/**
 * Buffering sub-machine: it takes only PlaybackEvent and toggles between two states; a second
 * BufferingStart while ACTIVE or a BufferingEnd while INACTIVE returns null.
 */
private val bufferingTransitionHandler = { context: PlayerContext, state: BufferingState, event: PlaybackEvent ->
    val corePlayerLogger = context.logger
    corePlayerLogger.trace { "Buffering transition handler" }
    corePlayerLogger.trace { "State: $state" }
    corePlayerLogger.trace { "Event: $event" }

    when (state) {
        BufferingState.INACTIVE -> when (event) {
            // Only the state and a trace change; no adapter call is made here.
            PlaybackEvent.PlaybackBufferingStart -> TransitionInfo(BufferingState.ACTIVE) {
                corePlayerLogger.trace { "Started Buffering" }
            }
            else -> null
        }

        BufferingState.ACTIVE -> when (event) {
            // Returns to INACTIVE, ready for the next BufferingStart.
            PlaybackEvent.PlaybackBufferingEnd -> TransitionInfo(BufferingState.INACTIVE) {
                corePlayerLogger.trace { "Stopped Buffering" }
            }
            else -> null
        }
    }
}

/**
 * Seeking sub-machine, with the same two-state shape as buffering but driven by PlaybackSeekStart
 * and PlaybackSeekEnd; it follows seeks reported by the player, not the user Seek events.
 */
private val seekingTransitionHandler = { context: PlayerContext, state: SeekingState, event: PlaybackEvent ->
    val corePlayerLogger = context.logger
    corePlayerLogger.trace { "Seek transition handler" }
    corePlayerLogger.trace { "State: $state" }
    corePlayerLogger.trace { "Event: $event" }

    when (state) {
        SeekingState.INACTIVE -> when (event) {
            // A repeated SeekStart while ACTIVE returns null, so nested starts do not stack.
            PlaybackEvent.PlaybackSeekStart -> TransitionInfo(SeekingState.ACTIVE) {
                corePlayerLogger.trace { "Started Seeking" }
            }
            else -> null
        }

        SeekingState.ACTIVE -> when (event) {
            PlaybackEvent.PlaybackSeekEnd -> TransitionInfo(SeekingState.INACTIVE) {
                corePlayerLogger.trace { "Stopped Seeking" }
            }
            else -> null
        }
    }
}

/**
 * Internal state machine for controlling the low level player.  It is responsible
 * for handling all the state for the player
 * layer.  Its highest responsibility is controlling the [PlaybackState] of the player.
 * Additionally, this state machine handles the [BufferingState] and [SeekingState]
 * inside their independent state machines as concurrent states to the [PlaybackState].
 */
@UnstableApi
internal fun playerStateMachine(context: PlayerContext) = StateMachine.create(
    context,
    PlayerState::class,
    PlayerEvent::class,
    PlayerState.values()
) {
    // The playback sub-machine receives every PlayerEvent, including user and raw events, while
    // the buffering and seeking sub-machines below are typed to PlaybackEvent only.
    subMachine(PlaybackState.values(), PlaybackState::class, PlayerEvent::class, PlayerState.PLAYBACK) {
        initial(PlaybackState.IDLE)
        transitionHandler(playbackTransitionHandler)
    }

    // Starts INACTIVE, so buffering is reported only after a PlaybackBufferingStart.
    subMachine(BufferingState.values(), BufferingState::class, PlaybackEvent::class, PlayerState.BUFFERING) {
        initial(BufferingState.INACTIVE)
        transitionHandler(bufferingTransitionHandler)
    }

    // Starts INACTIVE like buffering; the three sub-machines each keep their own current state
    // under their PlayerState key.
    subMachine(SeekingState.values(), SeekingState::class, PlaybackEvent::class, PlayerState.SEEKING) {
        initial(SeekingState.INACTIVE)
        transitionHandler(seekingTransitionHandler)
    }
}

/**
 * Picks PAUSED or STARTED from LOADED and consumes the pause flag. Example: Pause arrives in
 * LOADING, so the flag is true; PlaybackReady moves to LOADED; PlaybackRenderStart then calls
 * pause(), clears the flag and returns PAUSED. Without an earlier Pause the same events return
 * STARTED.
 */
private fun transitionToPausedOrStartedState(
    context: PlayerContext,
    corePlayerLogger: Logger
): TransitionInfo<PlaybackState> {
    return if (context.isPlaybackPauseRequired) {
        corePlayerLogger.trace {
            "Pausing the playback since we received a signal to pause " +
                "while on LOADING state"
        }
        // Unlike the blocks passed to TransitionInfo, these calls run at once, while the handler
        // is still choosing the transition.
        context.playerAdapter.pause()
        // Clearing the flag stops a later render start or raw play from pausing again.
        context.isPlaybackPauseRequired = false
        TransitionInfo(PlaybackState.PAUSED)
    } else {
        corePlayerLogger.trace { "Playback started" }
        // The returned TransitionInfo has no block, so moving to STARTED makes no adapter call.
        TransitionInfo(PlaybackState.STARTED)
    }
}
