/*
 * Describes the content a playback session plays; its attribute map goes into every event that
 * session reports.
 */
package com.ixletor.vstb7.analytics.model

/**
 * What a playback session reports about the content it plays.
 */
data class PlaybackRequest(
    val miscellaneousContent: MiscellaneousContent,
)

data class MiscellaneousContent(
    val contentName: String,
    val genre: String,
    val videoId: String,
    val programId: String,
    val streamType: PlayerStreamType,
) {
    /**
     * Always five entries, with the stream type written by its enum name, LIVE or VOD.
     */
    fun toAttributes(): Map<String, Any> = mapOf(
        "contentName" to contentName,
        "genre" to genre,
        "videoId" to videoId,
        "programId" to programId,
        "streamType" to streamType.name,
    )
}

enum class PlayerStreamType { LIVE, VOD }
