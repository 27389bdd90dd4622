/*
 * Holds per-player state keyed by playerId for the whole process, shared by CustomVideoPlayer and
 * the fullscreen screen: the player, config, position, fullscreen flags, subtitle list and choice,
 * and once-per-item event flags. Only savePlayerState creates an entry; most setters do nothing
 * for an unknown id, and getters fall back to defaults or global preferences. Subtitle enablement
 * and mute are also kept in SharedPreferences, and a subtitle change is copied to every other
 * stored player. Livestream timers run on Timer threads and post their callbacks to the main
 * thread.
 */
package com.news.dallalor

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import androidx.media3.exoplayer.ExoPlayer
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import java.util.Timer
import java.util.TimerTask

/**
 * Singleton to manage native player state and subtitle preferences
 */
@Instrumented
object NativeVideoPlayerState {

    /**
     * Fields are mutable and shared by reference; subtitlesEnabled starts true, and the three
     * event flags mark a started, announced and completed item.
     */
    data class PlayerState(
        var player: ExoPlayer?,
        var config: VideoConfig?,
        var currentPosition: Long = 0,
        var isPlaying: Boolean = false,
        var isInFullscreen: Boolean = false,
        var wasInFullscreen: Boolean = false,
        var isDirectFullscreen: Boolean = false,

        // Subtitle state
        var availableSubtitles: List<SubtitleTrack> = emptyList(),
        var currentSubtitleTrack: String? = null,
        var subtitlesEnabled: Boolean = true,
        var subtitleOffset: Long = 0,

        var hasStartedPlaying: Boolean = false,
        var videoStartEventSent: Boolean = false,
        var isCompleted: Boolean = false
    )

    // Store states by player id for multiple instances
    private val playerStates = mutableMapOf<String, PlayerState>()

    /**
     * Stays null until init, during which preference reads give defaults (subtitles on, not muted)
     * and preference writes are dropped.
     */
    private var appContext: Context? = null

    /**
     * At most one timer per playerId; starting a new one cancels the previous.
     */
    private val livestreamTimers = mutableMapOf<String, Timer>()

    // Boolean flags storage
    private val playerBooleanFlags = mutableMapOf<String, Boolean>()


    /**
     * The application context is kept so no activity outlives its screen through this object.
     */
    fun init(context: Context) {
        appContext = context.applicationContext
    }

    fun clearWasInFullscreen(playerId: String) {
        playerStates[playerId]?.wasInFullscreen = false
    }

    fun setDirectFullscreen(playerId: String, isDirect: Boolean) {
        playerStates[playerId]?.isDirectFullscreen = isDirect
    }

    /**
     * Get player state
     */
    fun getPlayerState(playerId: String): PlayerState? {
        return playerStates[playerId]
    }

    /**
     * Save player state including subtitle preferences
     */
   fun savePlayerState(
            playerId: String,
            player: ExoPlayer?,
            config: VideoConfig?
    ) {
            // Replaces the whole entry. Position comes from the player, else the previous entry,
            // else 0: with a null player and a stored 8000 it stays 8000. Fullscreen flags,
            // including isDirectFullscreen, reset to false; the subtitle state and event flags
            // carry over, and a first save takes subtitle enablement from the global preference.
            val existingState = playerStates[playerId]

            // Always get global preference as fallback
            val globalEnabled = isGlobalSubtitlesEnabled()

            val newState = PlayerState(
                player = player,
                config = config,
                currentPosition = player?.currentPosition ?: existingState?.currentPosition ?: 0,
                isPlaying = player?.isPlaying ?: false,
                isInFullscreen = false, // Don't persist fullscreen
                wasInFullscreen = false, // Don't persist fullscreen

                // Keep the existing subtitle state
                availableSubtitles = existingState?.availableSubtitles ?: emptyList(),
                currentSubtitleTrack = existingState?.currentSubtitleTrack,
                subtitlesEnabled = existingState?.subtitlesEnabled ?: globalEnabled,
                subtitleOffset = existingState?.subtitleOffset ?: 0,

                // Preserve video tracking flags
                hasStartedPlaying = existingState?.hasStartedPlaying ?: false,
                videoStartEventSent = existingState?.videoStartEventSent ?: false,
                isCompleted = existingState?.isCompleted ?: false
            )

            playerStates[playerId] = newState
            LogInstrumentation.d("NativeVideoPlayerState", "Saved state for $playerId: subtitles=${newState.availableSubtitles.size}, enabled=${newState.subtitlesEnabled}")
    }

    /**
     * Set available subtitle tracks
     */
    fun setAvailableSubtitles(playerId: String, subtitles: List<SubtitleTrack>) {
        // Unknown ids are ignored. When subtitles are on and no track is chosen, the first new
        // track becomes the choice.
        playerStates[playerId]?.let { playerState ->
            playerState.availableSubtitles = subtitles

            // Select the first track when subtitles are enabled and none is chosen
            if (playerState.subtitlesEnabled && playerState.currentSubtitleTrack == null && subtitles.isNotEmpty()) {
                playerState.currentSubtitleTrack = subtitles.first().id
            }
            LogInstrumentation.d("NativeVideoPlayerState", "Set available subtitles for $playerId: ${subtitles.size}")
        }
    }

    /**
     * Set current subtitle track
     */
    fun setSubtitleTrack(playerId: String, trackId: String?, enabled: Boolean) {
            // A null track forces disabled: (null, true) disables, while ("track_0_0", false)
            // keeps the id but turns subtitles off.
            val actualEnabled = enabled && trackId != null

            // Other states are snapshotted under the lock and updated after it; they get the same
            // enabled flag and lose their track only when disabling; the global preference is then
            // written.
            val otherStates = synchronized(playerStates) {
                // First update the specific player
                playerStates[playerId]?.let { state ->
                    state.currentSubtitleTrack = trackId
                    state.subtitlesEnabled = actualEnabled
                    LogInstrumentation.d("NativeVideoPlayerState", "Set subtitle track for $playerId: $trackId, enabled: ${state.subtitlesEnabled}")
                }

                playerStates.filterKeys { it != playerId }.values.toList()
            }

            // IMPORTANT: Also update ALL other player states for consistency
            otherStates.forEach { state ->
                state.subtitlesEnabled = actualEnabled
                if (!actualEnabled) {
                    state.currentSubtitleTrack = null
                }
            }

            // Save to SharedPreferences for new players
            getPreferences()?.edit()?.putBoolean("global_subtitles_enabled",actualEnabled)?.apply()
    }

    /**
     * Check if subtitles should be enabled for this player
     */
    fun isSubtitlesEnabled(playerId: String): Boolean {
        // Falls back to the global preference when there is no entry.
        return playerStates[playerId]?.subtitlesEnabled ?: isGlobalSubtitlesEnabled()
    }

    /**
     * Get available subtitles for a player
     */
    fun getAvailableSubtitles(playerId: String): List<SubtitleTrack> {
        return playerStates[playerId]?.availableSubtitles ?: emptyList()
    }

    /**
     * Get current subtitle track ID
     */
    fun getCurrentSubtitleTrack(playerId: String): String? {
        return playerStates[playerId]?.currentSubtitleTrack
    }

    /**
     * Set subtitles enabled state
     */
    fun setSubtitlesEnabled(playerId: String, enabled: Boolean) {
            // Same propagation as setSubtitleTrack: disabling clears the chosen track everywhere,
            // enabling keeps existing choices.
            val otherStates = synchronized(playerStates) {
                // Update specific player
                playerStates[playerId]?.let { state ->
                    state.subtitlesEnabled = enabled
                    if (!enabled) {
                        state.currentSubtitleTrack = null
                    }
                    LogInstrumentation.d("NativeVideoPlayerState", "Set subtitles enabled for $playerId: $enabled")
                }

                playerStates.filterKeys { it != playerId }.values.toList()
            }

            otherStates.forEach { state ->
                state.subtitlesEnabled = enabled
                if (!enabled) {
                    state.currentSubtitleTrack = null
                }
            }

            // Save to SharedPreferences - ALWAYS save global state
            getPreferences()?.edit()?.putBoolean("global_subtitles_enabled", enabled)?.apply()
    }

    /**
     * Update playback position and state
     */
    fun updatePlaybackState(playerId: String, position: Long, isPlaying: Boolean) {
        // Unknown ids are ignored.
        playerStates[playerId]?.let { state ->
            state.currentPosition = position
            state.isPlaying = isPlaying
        }
    }

    /**
     * Set fullscreen state
     */
    fun setInFullscreen(playerId: String, isFullscreen: Boolean) {
        // wasInFullscreen is set only on a change from true to false, and is cleared again only by
        // clearWasInFullscreen or a new save.
        playerStates[playerId]?.let { state ->
            if (!isFullscreen && state.isInFullscreen) {
                state.wasInFullscreen = true
            }
            state.isInFullscreen = isFullscreen
        }
    }

    /**
     * Clear player state
     */
    fun clearState(playerId: String) {
        // The timer is stopped before the entry goes, and afterwards the entry-based setters do
        // nothing until the next savePlayerState.
        LogInstrumentation.d("NativeVideoPlayerState", "Clearing state for: $playerId")
        stopLivestreamTimer(playerId)
        playerStates.remove(playerId)
    }

    /**
     * Get SharedPreferences for persistent settings
     */
    private fun getPreferences(): SharedPreferences? {
        return appContext?.getSharedPreferences("player_prefs", Context.MODE_PRIVATE)
    }

    /**
     * Get global subtitle preference (for new players)
     */
    fun isGlobalSubtitlesEnabled(): Boolean {
        // Defaults to enabled both when unset and before init.
        return getPreferences()?.getBoolean("global_subtitles_enabled", true) ?: true
    }

    fun markStarted(playerId: String) {
        playerStates[playerId]?.hasStartedPlaying = true
    }

    fun isCompleted(playerId: String): Boolean {
        return playerStates[playerId]?.isCompleted ?: false
    }

    fun markCompleted(playerId: String) {
        playerStates[playerId]?.isCompleted = true
    }

    /**
     * True only after markStarted and before markVideoStartSent, whatever the video type.
     */
    fun isLivestreamPlaying(playerId: String): Boolean {
        val state = playerStates[playerId] ?: return false
        return state.hasStartedPlaying && !state.videoStartEventSent
    }

    fun markVideoStartSent(playerId: String) {
        playerStates[playerId]?.videoStartEventSent = true
        LogInstrumentation.d("NativeVideoPlayerState", "Video start event marked as sent for: $playerId")
    }

    /**
     * Clears all three event flags so start and completion events can be sent again for the same
     * entry.
     */
    fun resetVideoState(playerId: String) {
        playerStates[playerId]?.apply {
            hasStartedPlaying = false
            videoStartEventSent = false
            isCompleted = false
        }
        LogInstrumentation.d("NativeVideoPlayerState", "Reset video state for: $playerId")
    }

    // Store mute state
    fun setMuted(playerId: String, isMuted: Boolean) {
           // Mute state is stored globally for all players
           val preferences = getPreferences()
           preferences?.edit()?.putBoolean("global_muted", isMuted)?.apply()
    }

    /**
     * Defaults to not muted when unset or before init.
     */
    fun isMuted(playerId: String): Boolean {
            // Mute state is stored globally for all players
            return getPreferences()?.getBoolean("global_muted", false) ?: false
    }

    /**
     * Runs on the Timer's own thread. A playing, uncompleted livestream gets the callback posted
     * to the main thread; a paused livestream does nothing this tick and keeps the timer running.
     */
    private class LivestreamRefreshTask(
            private val playerId: String,
            private val timer: Timer,
            private val callback: () -> Unit
    ) : TimerTask() {
        override fun run() {
            val state = getPlayerState(playerId)
            // All three must hold: playing, videoType "Livestream", and not completed.
            if (state?.isPlaying == true && state.config?.videoType == "Livestream" && !state.isCompleted) {
                Handler(Looper.getMainLooper()).post {
                    callback()
                }
            } else if (state?.isCompleted == true || state?.config?.videoType != "Livestream") {
                // A completed, non-livestream or removed player ends its own timer; a missing
                // config also counts as non-livestream. The map is changed on the main thread,
                // where timers start and stop, and only while it still holds this timer.
                timer.cancel()
                Handler(Looper.getMainLooper()).post { livestreamTimers.remove(playerId, timer) }
            }
        }
    }

    fun startLivestreamTimer(playerId: String, callback: () -> Unit) {
            stopLivestreamTimer(playerId) // Clear any existing timer

            val timer = Timer()
            // The first run comes 30000 ms after start, then every 30000 ms at a fixed rate.
            timer.scheduleAtFixedRate(LivestreamRefreshTask(playerId, timer, callback), 30000, 30000)

            livestreamTimers[playerId] = timer
            LogInstrumentation.d("NativeVideoPlayerState", "Started livestream timer for: $playerId")
    }

    /**
     * Cancels and forgets the timer; an id without a timer is a no-op.
     */
    fun stopLivestreamTimer(playerId: String) {
            livestreamTimers[playerId]?.let {
                it.cancel()
                livestreamTimers.remove(playerId)

                LogInstrumentation.d("NativeVideoPlayerState", "Stopped livestream timer for: $playerId")
            }
    }
}
