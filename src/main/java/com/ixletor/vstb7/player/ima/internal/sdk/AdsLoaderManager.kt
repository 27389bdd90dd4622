/*
 * Owns an IMA SDK ads loader for one DAI stream. The constructor sets up the display container and
 * a placeholder stream player, and load requests the stream and wires up the ad and error
 * listeners. getStreamURL then waits for the URL the SDK hands over, and setPlayer hands the SDK
 * over to the real player. streamManager, player and the streamURL deferred carry state between
 * these steps, and stopping the player releases everything.
 */
package com.ixletor.vstb7.player.ima.internal.sdk

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.media3.common.util.UnstableApi
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.AdsLoader
import com.google.ads.interactivemedia.v3.api.StreamManager
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate
import com.google.ads.interactivemedia.v3.api.player.VideoStreamPlayer
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.model.BufferingState
import com.ixletor.vstb7.player.model.PlaybackState
import com.ixletor.vstb7.player.model.SeekingState
import com.ixletor.vstb7.player.ad.IMAAdUIVisibilityPreference
import com.ixletor.vstb7.player.ima.AdsLoaderManagerFactory
import com.ixletor.vstb7.player.ima.internal.util.toStreamFormat
import com.ixletor.vstb7.player.ima.model.ssai.SSAIAdsRequest
import com.ixletor.vstb7.player.ima.model.ssai.live.LiveSSAIAdsRequest
import com.ixletor.vstb7.player.ima.model.ssai.vod.VodSSAIAdsRequest
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Requests a DAI stream from the IMA SDK and runs it: the ads are drawn in [adsRenderingView], the
 * stream URL the SDK hands out is kept for [getStreamURL], and once the player exists it becomes the
 * stream player the SDK drives. When that player stops, the stream, the loader and the view are released.
 */
@UnstableApi
class AdsLoaderManager(
    context: Context,
    adUIVisibilityPreference: IMAAdUIVisibilityPreference?,
    private val logger: Logger
) {
    /**
     * With no preference the view keeps its default visibility; otherwise isAdUIVisible shows or
     * hides it.
     */
    val adsRenderingView: FrameLayout = FrameLayout(context).apply {
        adUIVisibilityPreference?.let { visibility = if (it.isAdUIVisible) View.VISIBLE else View.GONE }
    }
    /**
     * The SDK always sees this proxy; only its delegate changes, from the placeholder below to the
     * player's stream player.
     */
    private val videoStreamPlayerProxy = VideoStreamPlayerProxy()
    /**
     * Completes once, with the URL or with null on an ad error; later completions are ignored.
     */
    private val streamURL = CompletableDeferred<String?>()
    /**
     * Set when the SDK reports the stream loaded; null before that.
     */
    private var streamManager: StreamManager? = null
    /**
     * Null until setPlayer runs, so cue point changes before that are not passed on.
     */
    private var player: IMADaiAdsPlayer? = null
    private val adsLoader: AdsLoader

    init {
        // Runs before sdkFactory and sdkSettings are read below.
        AdsLoaderManagerFactory.initializeImaSdk(context)
        val sdkFactory = AdsLoaderManagerFactory.sdkFactory
        val displayContainer = sdkFactory.createStreamDisplayContainer(adsRenderingView, videoStreamPlayerProxy)
        adsLoader = sdkFactory.createAdsLoader(context, AdsLoaderManagerFactory.sdkSettings, displayContainer)
        // Until the player exists, the stream player only takes the stream URL.
        videoStreamPlayerProxy.delegate = object : VideoStreamPlayer {
            override fun loadUrl(url: String, subtitles: List<HashMap<String, String>>) {
                streamURL.complete(url)
            }

            override fun addCallback(videoStreamPlayerCallback: VideoStreamPlayer.VideoStreamPlayerCallback) {}
            override fun removeCallback(videoStreamPlayerCallback: VideoStreamPlayer.VideoStreamPlayerCallback) {}
            override fun getContentProgress(): VideoProgressUpdate = VideoProgressUpdate.VIDEO_TIME_NOT_READY
            override fun getVolume(): Int = 100
            override fun onAdBreakStarted() {}
            override fun onAdBreakEnded() {}
            override fun onAdPeriodStarted() {}
            override fun onAdPeriodEnded() {}
            override fun pause() {}
            override fun resume() {}
            override fun seek(seekPositionMs: Long) {}
        }
    }

    fun load(adsRequest: SSAIAdsRequest, adEventListenerProxy: AdEventListenerProxy) {
        val sdkFactory = AdsLoaderManagerFactory.sdkFactory
        // Only live and VOD requests are handled; any other SSAIAdsRequest type throws
        // IllegalArgumentException before anything is requested.
        val streamRequest = when (adsRequest) {
            is LiveSSAIAdsRequest -> sdkFactory.createLiveStreamRequest(adsRequest.assetKey, null)
            is VodSSAIAdsRequest -> sdkFactory.createVodStreamRequest(adsRequest.contentSourceId, adsRequest.videoId, null)
            else -> throw IllegalArgumentException("Unknown SSAI request ${adsRequest::class.simpleName}")
        }
        streamRequest.format = adsRequest.mediaType.toStreamFormat()
        streamRequest.adTagParameters = adsRequest.adTagParameters
        // An ad error completes the URL with null, so getStreamURL returns at once instead of
        // waiting for the timeout.
        adsLoader.addAdErrorListener { adErrorEvent ->
            adEventListenerProxy.onAdError(adErrorEvent)
            streamURL.complete(null)
        }
        adsLoader.addAdsLoadedListener { event ->
            val manager = event.streamManager
            streamManager = manager
            manager.addAdEventListener(adEventListenerProxy)
            manager.addAdErrorListener(adEventListenerProxy)
            // Cue points reach the player only once setPlayer has run; setPlayer also copies the
            // ones already known.
            manager.addAdEventListener { adEvent ->
                if (adEvent.type == AdEvent.AdEventType.CUEPOINTS_CHANGED) player?.setCuePoints(manager.cuePoints)
            }
            // Listeners are attached before init is called.
            manager.init()
        }
        logger.debug { "Requesting stream for ${adsRequest::class.simpleName}" }
        // Listeners are in place before the request is sent.
        adsLoader.requestStream(streamRequest)
    }

    /** The stream URL, or null on an ad error or when none came within [timeoutMs]. */
    suspend fun getStreamURL(timeoutMs: Long?): String? =
        withTimeoutOrNull(timeoutMs ?: DEFAULT_STREAM_URL_TIMEOUT_MS) { streamURL.await() }

    /**
     * From here the SDK's calls go to the player's videoStreamPlayer, and cue points already
     * loaded are applied at once.
     */
    fun setPlayer(player: IMADaiAdsPlayer) {
        this.player = player
        videoStreamPlayerProxy.delegate = player.videoStreamPlayer
        streamManager?.let { player.setCuePoints(it.cuePoints) }
        player.addListener(object : Player.Listener {
            override fun onStateChange(playbackState: PlaybackState, bufferingState: BufferingState, seekingState: SeekingState) {
                // The listener removes itself before release, so this listener triggers release
                // only once.
                if (playbackState == PlaybackState.STOPPING || playbackState == PlaybackState.IDLE) {
                    player.removeListener(this)
                    release()
                }
            }
        })
    }

    /**
     * Destroys the stream manager if one was created, releases the loader and detaches the ad view
     * from its parent, if it has one.
     */
    private fun release() {
        streamManager?.destroy()
        adsLoader.release()
        (adsRenderingView.parent as? ViewGroup)?.removeView(adsRenderingView)
    }

    private companion object {
        /**
         * Ten seconds, used when getStreamURL gets a null timeout.
         */
        const val DEFAULT_STREAM_URL_TIMEOUT_MS = 10_000L
    }
}
