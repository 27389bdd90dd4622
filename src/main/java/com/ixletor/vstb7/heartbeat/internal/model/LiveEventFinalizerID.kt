/*
 * Names the live overflow events that can be reached, each paired with the player action it calls
 * for.
 */
package com.ixletor.vstb7.heartbeat.internal.model

/** The live overflow event that was reached, and what it asks of the player. */
internal enum class LiveEventFinalizerID {
    EVENT_START_ACTION_START_PLAYBACK,
    EVENT_END_ACTION_STOP_PLAYBACK,
    OVERFLOW_EVENT_END_ACTION_NONE,
    OVERFLOW_EVENT_END_ACTION_STOP_PLAYBACK
}
