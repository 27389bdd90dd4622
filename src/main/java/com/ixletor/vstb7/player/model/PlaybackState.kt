/*
 * The state dimensions CorePlayer reports together: the playback lifecycle plus separate buffering
 * and seeking flags.
 */
package com.ixletor.vstb7.player.model

enum class PlaybackState { IDLE, LOADING, LOADED, STARTED, PAUSED, STOPPING }

enum class BufferingState { ACTIVE, INACTIVE }

enum class SeekingState { ACTIVE, INACTIVE }
