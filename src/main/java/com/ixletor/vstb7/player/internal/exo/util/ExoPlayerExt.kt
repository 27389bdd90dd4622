/*
 * Reads the player's video decoder counters for two playback statistics, reporting -1 when the
 * counters, a video format or offset samples are unavailable.
 */
package com.ixletor.vstb7.player.internal.exo.util

import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer

@UnstableApi
internal fun ExoPlayer.getDroppedToKeyframeCount(): Int {
    // Brings the counters up to date before reading them.
    videoDecoderCounters?.ensureUpdated()
    return videoDecoderCounters?.droppedToKeyframeCount ?: -1
}

@UnstableApi
internal fun ExoPlayer.getVideoFrameProcessingOffsetAverage(): Long {
    return if (videoFormat != null && videoDecoderCounters != null) {

        val offsetSampleCount = videoDecoderCounters?.videoFrameProcessingOffsetCount ?: 0
        if (offsetSampleCount == 0) {
            -1L
        } else {

            // The average is the total divided by the count, e.g. 3000 µs across 4 samples gives
            // 750.
            val offsetSampleTotal = videoDecoderCounters?.totalVideoFrameProcessingOffsetUs ?: 0L
            (offsetSampleTotal.toDouble() / offsetSampleCount).toLong()
        }
    } else {
        -1L
    }
}
