package com.ixletor.vstb7.heartbeat.model

/**
 * How a heartbeat runs: the custom id it reports, how often it beats while the player plays, and,
 * for live overflow events, how long the post-event slate shows and whether the SDK stops the
 * player itself at the end of the stream's timeline.
 */
data class HeartbeatConfiguration(
    val withCustomId: String?,
    val pulseInterval: Long,
    val showPostEventSlateTimeMs: Long = 0L,
    val stopPlayerOnStreamTimelineEvent: Boolean = false
)
