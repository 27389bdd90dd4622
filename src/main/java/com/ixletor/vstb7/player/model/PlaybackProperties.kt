/*
 * A bitrate preference value, with a builder for callers that set one bound at a time.
 */
package com.ixletor.vstb7.player.model

/** How a player plays: the video bitrate range its track selection prefers (0 / Int.MAX_VALUE: no bound). */
data class PlaybackProperties(
    val preferredMinBitrate: Int = 0,
    val preferredMaxBitrate: Int = Int.MAX_VALUE,
) {
    /**
     * The builder starts from the constructor's defaults, so an untouched bound stays unbounded.
     * Setters return the builder for chaining, and build passes the values as given.
     */
    class Builder {
        private var preferredMinBitrate = 0
        private var preferredMaxBitrate = Int.MAX_VALUE

        fun preferredMaxBitrate(bitrate: Int) = apply { preferredMaxBitrate = bitrate }

        fun preferredMinBitrate(bitrate: Int) = apply { preferredMinBitrate = bitrate }

        fun build() = PlaybackProperties(preferredMinBitrate, preferredMaxBitrate)
    }
}
