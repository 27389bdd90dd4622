/*
 * Gives Flutter the native view of a player that VideoPlayerManager holds under playerId. The
 * lookup runs once at construction, and the player's container is kept. If no player was found,
 * getView() repeats the lookup on each call and falls back to a black placeholder. dispose()
 * clears only the tag that init set.
 */
package com.news.dallalor

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.FrameLayout

import io.flutter.plugin.platform.PlatformView

/**
 * Platform view (native view) for a Composable video player.
 *
 * This is used when players are actually rendered in the UI.
 */
class VideoPlayerPlatformView(
    private val context: Context,
    private val playerId: String
) : PlatformView {
    /**
     * Null when no player was registered under playerId at construction time; it is never
     * reassigned afterwards.
     */
    private val container: FrameLayout?

    init {
        android.util.Log.d("VideoPlayerPlatformView", "Initializing platform view for playerId: $playerId")
        container = VideoPlayerManager.withInstanceResult { manager ->
            val player = manager.players[playerId]
            if (player != null) {
                android.util.Log.d("VideoPlayerPlatformView", "Found player for: $playerId")
                player.getPlayerContainer()
            } else {
                android.util.Log.w("VideoPlayerPlatformView", "Player not found for: $playerId")
                null
            }
        }
        // The tag carries the player id so the container can be identified later; dispose() clears
        // it.
        container?.tag = "player_container_$playerId"
        if (container == null) {
            android.util.Log.w("VideoPlayerPlatformView", "PlayerContainer is null for playerId: $playerId")
        } else {
            android.util.Log.d("VideoPlayerPlatformView", "PlayerContainer successfully created for: $playerId")
        }
    }



    /**
     * When the container is null, the retried result is returned but not stored, so each such call
     * repeats the lookup and may build a new placeholder.
     */
    override fun getView(): android.view.View? {
        if (container == null) {
            android.util.Log.w("VideoPlayerPlatformView", "getView() returning null for playerId: $playerId")
            return VideoPlayerManager.withInstanceResult { manager ->
                val player = manager.players[playerId]
                if (player != null) {
                    android.util.Log.d("VideoPlayerPlatformView", "Retry successful - found player for: $playerId")
                    player.getPlayerContainer()
                } else {
                    android.util.Log.w("VideoPlayerPlatformView", "Retry failed - player still not found for: $playerId")
                    createPlaceholderView()
                }
            }
        }
        android.util.Log.d("VideoPlayerPlatformView", "getView() returning container for: $playerId")
        return container
    }

    /**
     * A plain black frame tagged with the player id, so Flutter still receives a non-null view.
     */
    private fun createPlaceholderView(): android.view.View {
        android.util.Log.d("VideoPlayerPlatformView", "Creating placeholder view for: $playerId")
        return FrameLayout(context).apply {
            setBackgroundColor(Color.BLACK)
            tag = "placeholder_$playerId"
        }
    }

    /**
     * Only clears the tag set in init; the container and the player in the manager are left as
     * they are.
     */
    override fun dispose() {
        android.util.Log.d("VideoPlayerPlatformView", "Disposing platform view for: $playerId")
        container?.tag = null
    }
}
