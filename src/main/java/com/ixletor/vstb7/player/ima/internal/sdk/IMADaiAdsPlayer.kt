/*
 * Wraps a player for an IMA DAI stream. Every Player call is delegated to the wrapped player
 * except seek, which goes through the policy handler when there is one. AdsLoaderManager feeds it
 * cue points through setCuePoints and hands its videoStreamPlayer to the IMA SDK. The SDK then
 * reads progress and volume and reports the ends of ad breaks, which move the policy's queued
 * seeks on.
 */
package com.ixletor.vstb7.player.ima.internal.sdk

import android.widget.FrameLayout
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import com.google.ads.interactivemedia.v3.api.CuePoint
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate
import com.google.ads.interactivemedia.v3.api.player.VideoStreamPlayer
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.ad.AdBreakInfo
import com.ixletor.vstb7.player.ad.AdEventListener
import com.ixletor.vstb7.player.ad.contentTimeToAdContentTimePosition
import com.ixletor.vstb7.player.ad.cuepoint.policy.DefaultAdCuePointPlaybackPolicyHandler
import com.ixletor.vstb7.player.ima.IMAPlayer

/**
 * A player of an IMA DAI stream: it plays through [player], is the stream player the IMA SDK drives,
 * and, with a policy handler (VOD), applies the ad playback policy to seeks over the stream's ad breaks.
 */
@UnstableApi
class IMADaiAdsPlayer internal constructor(
    private val player: Player,
    adsRenderingView: FrameLayout,
    private val adEventListenerProxy: AdEventListenerProxy,
    private val adCuePointPlaybackPolicyHandler: DefaultAdCuePointPlaybackPolicyHandler?,
    private val logger: Logger
) : IMAPlayer, Player by player {

    /**
     * Listeners go to the shared proxy, so they hear the breaks that the IMA stream manager
     * reports.
     */
    fun registerAdListener(eventListener: AdEventListener) {
        adEventListenerProxy.addListener(eventListener)
    }

    /**
     * Only the one-argument seek is overridden; seek with a SeekPreference is delegated straight
     * to the wrapped player.
     */
    override fun seek(positionMs: Long) {
        if (adCuePointPlaybackPolicyHandler != null) {
            adCuePointPlaybackPolicyHandler.seek(positionMs)
        } else {
            player.seek(positionMs)
        }
    }

    /** The stream's ad breaks (stream time) become the policy's timeline (content offsets). */
    internal fun setCuePoints(cuePoints: List<CuePoint>) {
        // Ad time already passed is subtracted, so each offset is in content time. The running sum
        // follows list order, so cuePoints must be sorted by start.
        var adTimeBeforeMs = 0L
        val timeline = cuePoints.mapIndexed { index, cuePoint ->
            val durationMs = cuePoint.endTimeMs - cuePoint.startTimeMs
            // Example: breaks at 0–30000 and 120000–150000 ms give offsets 0 (pre-roll) and 120000
            // − 30000 = 90000 (mid-roll).
            val contentOffsetMs = cuePoint.startTimeMs - adTimeBeforeMs
            adTimeBeforeMs += durationMs
            AdBreakInfo(
                breakId = index.toString(),
                timeOffset = (contentOffsetMs / 1000.0).contentTimeToAdContentTimePosition(),
                position = index + 1,
                positionMs = contentOffsetMs.toDouble(),
                indexToRestoreFrom = -1.0,
                totalDurationMs = durationMs.toDouble(),
                totalPositions = 1,
                podIndex = index
            )
        }
        logger.debug { "Ad break timeline: $timeline" }
        // Without a policy handler the timeline is only logged.
        adCuePointPlaybackPolicyHandler?.setTimeline(timeline)
    }

    /**
     * Seek, pause and resume calls from the IMA SDK go straight to the wrapped player, bypassing
     * the policy.
     */
    internal val videoStreamPlayer: VideoStreamPlayer = object : VideoStreamPlayer {
        override fun loadUrl(url: String, subtitles: List<HashMap<String, String>>) {
            // The URL is only logged; nothing is loaded here.
            logger.debug { "Stream URL $url (already loaded)" }
        }

        override fun addCallback(videoStreamPlayerCallback: VideoStreamPlayer.VideoStreamPlayerCallback) {}

        override fun removeCallback(videoStreamPlayerCallback: VideoStreamPlayer.VideoStreamPlayerCallback) {}

        override fun getContentProgress(): VideoProgressUpdate {
            val exoPlayer = player.rawPlayer as? ExoPlayer
            // Not ready when the wrapped player is not an ExoPlayer or is idle; otherwise it
            // reports the window position and duration.
            return if (exoPlayer == null || exoPlayer.playbackState == androidx.media3.common.Player.STATE_IDLE) {
                VideoProgressUpdate.VIDEO_TIME_NOT_READY
            } else {
                VideoProgressUpdate(player.getCurrentTimeInWindowMs(), player.getCurrentWindowDurationMs())
            }
        }

        // Example: a volume of 0.5 gives 50, and with no ExoPlayer it reports 100.
        override fun getVolume(): Int = (((player.rawPlayer as? ExoPlayer)?.volume ?: 1f) * 100).toInt()

        override fun onAdBreakStarted() {
            logger.debug { "Ad break started at ${player.getCurrentTimeInWindowMs()}" }
        }

        override fun onAdBreakEnded() {
            logger.debug { "Ad break ended at ${player.getCurrentTimeInWindowMs()}" }
            // Lets the policy handler move on to its next queued position.
            adCuePointPlaybackPolicyHandler?.onAdBreakEnded()
        }

        override fun onAdPeriodStarted() {}

        override fun onAdPeriodEnded() {}

        override fun pause() = player.pause()

        override fun resume() = player.play()

        override fun seek(positionMs: Long) = player.seek(positionMs)
    }
}
