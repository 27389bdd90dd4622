package com.ixletor.vstb7.player.internal.exo.live

import android.os.SystemClock
import androidx.annotation.MainThread
import androidx.media3.common.C
import androidx.media3.common.Timeline
import androidx.media3.common.util.UnstableApi
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.ExoPlayer
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.getLatestWindow
import com.ixletor.vstb7.player.internal.exo.getDefaultAdapterLogger
import com.ixletor.vstb7.player.isPlayerInLivePlaybackMode
import com.ixletor.vstb7.player.model.LiveStreamMonitorConfiguration
import java.lang.ref.WeakReference

/**
 * This class implements logic required to restore the live window playback position whenever the user is behind the
 * playback.
 */
@UnstableApi
internal class BehindLiveWindowPositionMonitor(
    private val liveStreamMonitorConfiguration: LiveStreamMonitorConfiguration,
    private val exoPlayer: WeakReference<ExoPlayer>,
    private val adapterLogger: Logger = getDefaultAdapterLogger()
) {

    var monitoringStartTimeStampMs = SystemClock.elapsedRealtime()

    /**
     * Captured at construction and refreshed only inside the check. If it starts as null, every
     * check returns without doing anything.
     */
    private var latestWindow = exoPlayer.get()?.getLatestWindow()

    @MainThread
    private fun calculateCurrentWindowPositionPercentage(): Int {

        // -1 marks an unknown position. It lies outside every 0..threshold range, so it never
        // triggers the position rule.
        var currentWindowPositionPercentage = -1

        val timeline = exoPlayer.get()?.currentTimeline

        // Return an invalid percentage value
        if (timeline?.isEmpty == true) {
            adapterLogger.trace { "Timeline is empty" }
            return currentWindowPositionPercentage
        }

        val currentWindow: Timeline.Window? = exoPlayer.get()?.let { player ->
            timeline?.getWindow(player.currentMediaItemIndex, Timeline.Window())
        }

        // Gets the default position in milliseconds for this window, which is the live edge for dynamic streams
        val currentWindowLiveEdgePositionMs = currentWindow?.defaultPositionMs

        adapterLogger.trace { "Current window live edge position: $currentWindowLiveEdgePositionMs" }

        // A zero live edge would divide by zero below, and TIME_UNSET means no live edge is known
        // yet.
        if (currentWindowLiveEdgePositionMs == 0L || currentWindowLiveEdgePositionMs == C.TIME_UNSET) {
            return currentWindowPositionPercentage
        }

        val currentWindowPositionMs: Long? = exoPlayer.get()?.currentPosition

        adapterLogger.trace { "Current window position: $currentWindowPositionMs" }

        if (currentWindowPositionMs != null && currentWindowLiveEdgePositionMs != null) {
            // Multiplying by 100 before dividing keeps integer precision. For example, a position
            // of 45000 ms against a live edge of 60000 ms gives 75. The result is clamped to
            // 0..100.
            currentWindowPositionPercentage = Util.constrainValue((currentWindowPositionMs * 100 / currentWindowLiveEdgePositionMs).toInt(), 0, 100)
        }

        adapterLogger.trace { "Current window position to live edge position ratio: $currentWindowPositionPercentage" }

        return currentWindowPositionPercentage
    }

    private fun isCurrentWindowPositionLimitReached(): Boolean {

        val currentWindowPositionPercentage = calculateCurrentWindowPositionPercentage()

        // Restore live window position when the user was behind the live edge of the player
        // by the threshold specified by the user in the live stream monitor configuration
        if (currentWindowPositionPercentage in 0..liveStreamMonitorConfiguration.liveEdgePositionThreshold) {
            adapterLogger.trace { "Current window position reached the percentage threshold: ${liveStreamMonitorConfiguration.liveEdgePositionThreshold}" }
            return true
        }

        // Otherwise Restore live window position when the user reached the end of the buffered data.
        // Gets an estimate of the percentage into the media item up to which data is buffered.
        val currentWindowBufferedPositionPercentage = exoPlayer.get()?.bufferedPercentage
        adapterLogger.trace { "Current window percentage up to which data is buffered: $currentWindowBufferedPositionPercentage" }
        // Null when the player has been released. In that case no restore happens through this
        // rule.
        if (currentWindowBufferedPositionPercentage != null &&
            (0..liveStreamMonitorConfiguration.currentWindowBufferedPositionThreshold).contains(currentWindowBufferedPositionPercentage)
        ) {
            adapterLogger.trace { "Current window position reached the ${liveStreamMonitorConfiguration.currentWindowBufferedPositionThreshold} buffered percentage threshold" }
            return true
        }

        return false
    }

    private fun restoreCurrentWindowPlaybackPosition() {
        exoPlayer.get()?.let {
            if (it.isCurrentMediaItemSeekable) {
                adapterLogger.trace { "Seeking to default position" }
                // For a dynamic window, the default position is the live edge.
                exoPlayer.get()?.seekToDefaultPosition()
            }
        }
    }

    fun checkMonitoringConditionsAndRestoreLiveWindowPositionIfRequired() {
        adapterLogger.trace { "Live Window Position check started" }
        latestWindow?.let { window ->
            exoPlayer.get()?.let { player ->
                val resetPlayback: Boolean = player.isPlayerInLivePlaybackMode(window)
                latestWindow = player.getLatestWindow()
                if (resetPlayback) {
                    adapterLogger.trace { "Player in LIVE playback mode" }
                    if (isCurrentWindowPositionLimitReached()) {
                        restoreCurrentWindowPlaybackPosition()
                    }
                } else {
                    adapterLogger.trace { "Player NOT in LIVE playback mode" }
                }
            }
        }
    }

}
