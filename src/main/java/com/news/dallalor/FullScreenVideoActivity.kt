package com.news.dallalor

import android.app.Activity

/**
 * Full-screen screen of one player, started with the extras "playerId", "autoPlay" and
 * "isDirectFullscreen". It plays the player shared through NativeVideoPlayerState under its
 * playerId.
 */
class FullScreenVideoActivity : Activity() {
    private val playerId: String?
        get() = intent?.getStringExtra("playerId")

    /** Silences the shared player at once, before the activity is finished. */
    fun forceStopAudio() {
        playerId?.let { NativeVideoPlayerState.getPlayerState(it)?.player?.pause() }
    }

    fun getCurrentPosition(): Long {
        return playerId?.let { NativeVideoPlayerState.getPlayerState(it)?.player?.currentPosition } ?: 0L
    }
}
