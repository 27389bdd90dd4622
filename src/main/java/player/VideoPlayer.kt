/*
 * A one-method contract that AppState.player holds, so MainActivity can stop playback.
 */
package player

/** The player that MainActivity stops when the user leaves. */
interface VideoPlayer {
    fun stop()
}
