/*
 * Contract for a player that wraps another and exposes the wrapped one.
 */
package com.ixletor.vstb7.player

/**
 * A player composed over another one (a plain player, or one that plays server-side ads); it plays
 * through [composedPlayer].
 */
interface ComposablePlayer : Player {
    val composedPlayer: Player
}
