/*
 * Wraps a Media3 player so that position, duration and seeking go to the other player object,
 * while all other calls go to the wrapped player. It also reports the timeline command as
 * unavailable to anything that checks commands.
 */
package com.news.dallalor

import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi

@UnstableApi
class QuickPlayForwardingPlayer(
    private val rawExoplayer: Player,
    private val qpPlayer: com.ixletor.vstb7.player.Player
) : ForwardingPlayer(rawExoplayer) {
    /**
     * Position and duration are both measured within the current window, in ms, by qpPlayer.
     */
    override fun getContentPosition(): Long {
        return qpPlayer.getCurrentTimeInWindowMs()
    }

    override fun getContentDuration(): Long {
        return qpPlayer.getCurrentWindowDurationMs()
    }

    /**
     * Seeks bypass the wrapped player entirely.
     */
    override fun seekTo(positionMs: Long) {
        qpPlayer.seek(positionMs)
    }

    override fun seekForward() {
        qpPlayer.seekForward()
    }

    override fun seekBack() {
        qpPlayer.seekBack()
    }

    /**
     * Only the timeline command is refused here; every other command is answered by the wrapped
     * player.
     */
    override fun isCommandAvailable(command: Int): Boolean {
        when (command) {
            COMMAND_GET_TIMELINE -> return false
            else -> return rawExoplayer.isCommandAvailable(command)
        }
    }

    /**
     * Always advertises COMMAND_GET_CURRENT_MEDIA_ITEM on top of the wrapped player's commands, and
     * never COMMAND_GET_TIMELINE, as isCommandAvailable answers.
     */
    override fun getAvailableCommands(): Player.Commands {
        return Player.Commands.Builder().apply {
            addAll(rawExoplayer.availableCommands)
            addAll(COMMAND_GET_CURRENT_MEDIA_ITEM)
            remove(COMMAND_GET_TIMELINE)
        }.build()
    }
}
