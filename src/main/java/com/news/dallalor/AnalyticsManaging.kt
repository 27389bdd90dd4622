/*
 * Callers pair the two calls: startPlayback with the authorized asset and its player, then
 * endPlayback when that playback ends.
 */
package com.news.dallalor

import com.ixletor.vstb7.platform.model.ContentAuthorizationToken
import com.ixletor.vstb7.player.ComposablePlayer

/**
 * The analytics of QuickPlay playbacks: one session from a player's start to its end.
 */
interface AnalyticsManaging {
    fun startPlayback(playbackAsset: ContentAuthorizationToken, player: ComposablePlayer)
    fun endPlayback()
}
