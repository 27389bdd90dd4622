/*
 * Forwards every VideoStreamPlayer call from the IMA SDK to a replaceable delegate, and logs each
 * call with the delegate's hash code at trace level. While delegate is null, commands are dropped
 * and the two getters return fixed fallback values, so the proxy can be given out before a real
 * player is attached. The delegate is volatile, so a swap made on one thread is seen by calls on
 * any other.
 */
package com.ixletor.vstb7.player.ima.internal.sdk

import androidx.media3.common.util.UnstableApi

import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate
import com.google.ads.interactivemedia.v3.api.player.VideoStreamPlayer
import com.ixletor.vstb7.player.ima.internal.logger

@UnstableApi
class VideoStreamPlayerProxy : VideoStreamPlayer {

    private companion object {
        /**
         * Volume reported by getVolume while no delegate is set.
         */
        private const val DEFAULT_VOLUME = 100
    }

    /**
     * Read afresh on every call, so replacing it redirects all later calls at once; setting it to
     * null turns the proxy back into a no-op.
     */
    @Volatile
    var delegate: VideoStreamPlayer? = null

    /**
     * A callback added while delegate is null is not stored anywhere, so the delegate must be set
     * before the SDK registers callbacks or they are lost.
     */
    override fun addCallback(videoStreamPlayerCallback: VideoStreamPlayer.VideoStreamPlayerCallback) {
        logger.trace { "addCallback in StreamPlayer callback=$videoStreamPlayerCallback delegate=${delegate?.hashCode()}" }
        delegate?.addCallback(videoStreamPlayerCallback)
    }

    /**
     * With no delegate, this reports VIDEO_TIME_NOT_READY instead of a position.
     */
    override fun getContentProgress(): VideoProgressUpdate {
        logger.trace { "getContentProgress in StreamPlayer delegate=${delegate?.hashCode()}" }
        return delegate?.contentProgress ?: VideoProgressUpdate.VIDEO_TIME_NOT_READY
    }

    /**
     * Falls back to DEFAULT_VOLUME, 100, when no delegate is attached.
     */
    override fun getVolume(): Int {
        logger.trace { "getVolume in StreamPlayer delegate=${delegate?.hashCode()}" }
        return delegate?.volume ?: DEFAULT_VOLUME
    }

    /**
     * A URL loaded while delegate is null is dropped and not replayed when a delegate is set
     * later.
     */
    override fun loadUrl(url: String, subtitles: List<HashMap<String, String>>) {
        logger.trace { "loadUrl in StreamPlayer url=$url subtitlesCount=${subtitles.size} delegate=${delegate?.hashCode()}" }
        delegate?.loadUrl(url, subtitles)
    }

    override fun onAdBreakEnded() {
        logger.trace { "AdBreak Ended in StreamPlayer delegate=${delegate?.hashCode()}" }
        delegate?.onAdBreakEnded()
    }

    override fun onAdBreakStarted() {
        logger.trace { "AdBreak Started in StreamPlayer delegate=${delegate?.hashCode()}" }
        delegate?.onAdBreakStarted()
    }

    override fun onAdPeriodEnded() {
        logger.trace { "onAdPeriodEnded in StreamPlayer delegate=${delegate?.hashCode()}" }
        delegate?.onAdPeriodEnded()

    }

    override fun onAdPeriodStarted() {
        logger.trace { "onAdPeriodStarted in StreamPlayer delegate=${delegate?.hashCode()}" }
        delegate?.onAdPeriodStarted()
    }

    override fun pause() {
        logger.trace { "pause in StreamPlayer delegate=${delegate?.hashCode()}" }
        delegate?.pause()
    }

    /**
     * Removal goes to whichever delegate is current, which may not be the one the callback was
     * added to if delegate was swapped in between.
     */
    override fun removeCallback(videoStreamPlayerCallback: VideoStreamPlayer.VideoStreamPlayerCallback) {
        logger.trace { "removeCallback in StreamPlayer callback=$videoStreamPlayerCallback delegate=${delegate?.hashCode()}" }
        delegate?.removeCallback(videoStreamPlayerCallback)
    }

    override fun resume() {
        logger.trace { "resume in StreamPlayer delegate=${delegate?.hashCode()}" }
        delegate?.resume()

    }

    override fun seek(seekPositionMs: Long) {
        logger.trace { "seek in StreamPlayer posMs=$seekPositionMs delegate=${delegate?.hashCode()}" }
        delegate?.seek(seekPositionMs)
    }
}
