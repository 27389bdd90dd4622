/*
 * Wraps an ExoPlayer and turns its callbacks into the SDK's three states. ExoPlayer events arrive
 * through exoListener, which updates playbackState, bufferingState and seekingState. pause, stop
 * and the seek methods also set these states directly. Every change goes through reportState,
 * which sends the triple to all listeners only when it differs from the last one sent, so a direct
 * update and the ExoPlayer callback that follows it produce one notification. Call load to start
 * playback; an ExoPlayer error ends in stop with an Error.
 */
package com.ixletor.vstb7.player.internal

import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.exoplayer.ExoPlayer
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.model.BufferingState
import com.ixletor.vstb7.player.model.PlaybackState
import com.ixletor.vstb7.player.model.SeekingState
import java.util.concurrent.CopyOnWriteArraySet
import androidx.media3.common.Player as ExoPlayerApi

/** ExoPlayer errors are reported under this component code, with ExoPlayer's error code below it. */
internal const val PLAYER_ERROR_COMPONENT = 0x80000

/**
 * The SDK's player over an ExoPlayer: it maps the ExoPlayer's states to [PlaybackState],
 * [BufferingState] and [SeekingState] and tells its listeners of each change.
 */
internal class CorePlayer(private val exoPlayer: ExoPlayer, private val logger: Logger) : Player {
    override var playbackState: PlaybackState = PlaybackState.IDLE
        private set
    private var bufferingState = BufferingState.INACTIVE
    private var seekingState = SeekingState.INACTIVE
    /**
     * The last triple handed to listeners; it is null until the first report, so the first
     * reportState call always notifies.
     */
    private var reported: Triple<PlaybackState, BufferingState, SeekingState>? = null
    /**
     * A copy-on-write set lets a listener add or remove listeners inside its callback without
     * breaking the loop in reportState, and adding the same listener twice keeps one entry.
     */
    private val listeners = CopyOnWriteArraySet<Player.Listener>()

    override val rawPlayer: Any get() = exoPlayer

    private val exoListener = object : ExoPlayerApi.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            // Buffering is ACTIVE exactly while ExoPlayer is in STATE_BUFFERING, whatever the
            // playback state.
            bufferingState = if (playbackState == ExoPlayerApi.STATE_BUFFERING) BufferingState.ACTIVE else BufferingState.INACTIVE
            when (playbackState) {
                // Only the first buffering after IDLE means LOADING; a stall while STARTED or
                // PAUSED leaves playbackState unchanged.
                ExoPlayerApi.STATE_BUFFERING -> if (this@CorePlayer.playbackState == PlaybackState.IDLE) {
                    this@CorePlayer.playbackState = PlaybackState.LOADING
                }
                ExoPlayerApi.STATE_READY -> {
                    // Reaching READY ends any seek that seeking marked active. LOADED is set only
                    // from LOADING, so READY after a rebuffer mid-play keeps STARTED or PAUSED.
                    seekingState = SeekingState.INACTIVE
                    if (this@CorePlayer.playbackState == PlaybackState.LOADING) this@CorePlayer.playbackState = PlaybackState.LOADED
                }
                ExoPlayerApi.STATE_ENDED -> this@CorePlayer.playbackState = PlaybackState.STOPPING
                ExoPlayerApi.STATE_IDLE -> this@CorePlayer.playbackState = PlaybackState.IDLE
            }
            reportState()
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            if (isPlaying) {
                playbackState = PlaybackState.STARTED
            } else if (!exoPlayer.playWhenReady && playbackState == PlaybackState.STARTED) {
                playbackState = PlaybackState.PAUSED
            }
            reportState()
        }

        override fun onPlayerError(error: PlaybackException) {
            logger.error(error) { "Playback error ${error.errorCode}: ${error.message}" }
            // The component code is ORed with ExoPlayer's code: errorCode 1002 shares no bit with
            // 0x80000, so the result is 0x80000 + 1002.
            stop(Error(PLAYER_ERROR_COMPONENT or error.errorCode, error.message, "ExoPlayer playback"))
        }
    }

    init {
        // Registering at construction means every ExoPlayer transition after it reaches the state
        // mapping.
        exoPlayer.addListener(exoListener)
    }

    /** Starts loading [mediaItem]; the listeners hear LOADING, then LOADED once it is ready. */
    fun load(mediaItem: MediaItem) {
        // prepare moves ExoPlayer to BUFFERING, which is what turns IDLE into LOADING above.
        exoPlayer.setMediaItem(mediaItem)
        exoPlayer.prepare()
    }

    private fun reportState() {
        val state = Triple(playbackState, bufferingState, seekingState)
        // This skips unchanged states. For example, pause sets PAUSED itself, and the
        // onIsPlayingChanged(false) that follows finds nothing new.
        if (state == reported) return
        reported = state
        logger.debug { "State $state" }
        listeners.forEach { it.onStateChange(playbackState, bufferingState, seekingState) }
    }

    override fun play() = exoPlayer.play()

    override fun pause() {
        exoPlayer.pause()
        // PAUSED is set here instead of waiting for onIsPlayingChanged, so listeners hear it at
        // once; only a STARTED player becomes PAUSED.
        if (playbackState == PlaybackState.STARTED) {
            playbackState = PlaybackState.PAUSED
            reportState()
        }
    }

    override fun stop(error: Error?) {
        // The error reaches listeners first, while the state is still the one playback failed in.
        error?.let { e -> listeners.forEach { it.onError(e) } }
        // There are two reports: STOPPING before ExoPlayer stops, then IDLE with buffering and
        // seeking cleared. A report equal to the last one sent is dropped.
        playbackState = PlaybackState.STOPPING
        reportState()
        exoPlayer.stop()
        playbackState = PlaybackState.IDLE
        bufferingState = BufferingState.INACTIVE
        seekingState = SeekingState.INACTIVE
        reportState()
    }

    private fun seeking(seek: () -> Unit) {
        val state = exoPlayer.playbackState
        // A seek is marked only from READY or ENDED, and the next STATE_READY callback clears the
        // flag. A seek started from IDLE or BUFFERING is not reported.
        if (state == ExoPlayerApi.STATE_READY || state == ExoPlayerApi.STATE_ENDED) {
            seekingState = SeekingState.ACTIVE
            reportState()
        }
        seek()
    }

    override fun seek(positionMs: Long) = seeking { exoPlayer.seekTo(positionMs) }

    override fun seekForward() = seeking { exoPlayer.seekForward() }

    override fun seekBack() = seeking { exoPlayer.seekBack() }

    override fun getCurrentTimeInWindowMs(): Long = exoPlayer.currentPosition

    /**
     * ExoPlayer returns C.TIME_UNSET while the duration is unknown.
     */
    override fun getCurrentWindowDurationMs(): Long = exoPlayer.duration

    override fun addListener(listener: Player.Listener) {
        listeners.add(listener)
    }

    override fun removeListener(listener: Player.Listener) {
        listeners.remove(listener)
    }
}
