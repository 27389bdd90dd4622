/*
 * Describes one ad break for ad listeners and the playback policy.
 */
package com.ixletor.vstb7.player.ad

/**
 * An ad break: where it sits in the content ([positionMs] from its start) and how long its ads last.
 */
data class AdBreakInfo(
    val breakId: String,
    val timeOffset: AdContentTimePosition,
    val position: Int,
    val positionMs: Double,
    val indexToRestoreFrom: Double,
    val totalDurationMs: Double,
    val totalPositions: Int,
    val podIndex: Int,
) {
    /**
     * These read the constructor fields under other names.
     */
    val contentTimePosition: AdContentTimePosition get() = timeOffset
    val adBreakStartTimeOffsetMs: Double get() = positionMs
    /**
     * Truncates: 1500.9 ms becomes 1500.
     */
    val durationMs: Long get() = totalDurationMs.toLong()
}
