/*
 * Builds HLS players without DRM through PlayerBuilder and records what their listener reports. A
 * playback state is recorded only when it differs from the last entry, and every error adds
 * "error".
 */
package com.ixletor.vstb7.player

import android.os.Looper
import androidx.media3.exoplayer.ExoPlayer
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.player.model.BufferingState
import com.ixletor.vstb7.player.model.DRMScheme
import com.ixletor.vstb7.player.model.MediaType
import com.ixletor.vstb7.player.model.PlaybackState
import com.ixletor.vstb7.player.model.SeekingState
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlayerBuilderTest {
    private val heard = mutableListOf<String>()
    private val listener = object : Player.Listener {
        override fun onStateChange(playbackState: PlaybackState, bufferingState: BufferingState, seekingState: SeekingState) {
            if (heard.lastOrNull() != playbackState.name) heard += playbackState.name
        }

        override fun onError(error: Error) {
            heard += "error"
        }
    }

    private fun build(url: String) = PlayerBuilder().mediaURL(url).mediaType(MediaType.HLS).drmScheme(DRMScheme.NONE)
        .build(RuntimeEnvironment.getApplication()).also { it.addListener(listener) }

    @Test
    fun builtPlayerPlaysItsUrlAndReportsItsStates() {
        val player = build("http://127.0.0.1/live/master.m3u8")
        // Idling before play runs what building posted, which the expected LOADED ahead of STARTED
        // relies on.
        shadowOf(Looper.getMainLooper()).idle()
        player.play()
        // The clock moves 3 s while playing, which is the 3000 ms window position asserted below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        player.pause()

        val exoPlayer = player.rawPlayer as ExoPlayer
        assertEquals("http://127.0.0.1/live/master.m3u8", exoPlayer.currentMediaItem?.localConfiguration?.uri.toString())
        assertEquals(3000L, player.getCurrentTimeInWindowMs())
        assertEquals(listOf("LOADED", "STARTED", "PAUSED"), heard)
    }

    @Test
    fun anUnplayableUrlStopsThePlayerWithAnErrorFirst() {
        // The player is never started: idling alone brings the failure, and the error is heard
        // before the move to STOPPING.
        build("")
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf("IDLE", "error", "STOPPING", "IDLE"), heard)
    }
}
