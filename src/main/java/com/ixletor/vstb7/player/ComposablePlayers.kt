/*
 * Wraps any player as a ComposablePlayer.
 */
package com.ixletor.vstb7.player

/** A [ComposablePlayer] that plays through [player]. */
fun composablePlayerWith(player: Player): ComposablePlayer = DefaultComposablePlayer(player)

/**
 * Every Player member is forwarded to composedPlayer.
 */
private class DefaultComposablePlayer(override val composedPlayer: Player) : ComposablePlayer, Player by composedPlayer
