/*
 * Builds an ad-enabled player for IMA server-side ad insertion. The builder's fields, set through
 * chained setters, feed the suspend `build`. That call first checks that the platform context is
 * an `Application`. It then creates an `AdsLoaderManager` and moves its ads rendering view into
 * the caller's container on the main thread. Next it loads the ads request and asks the manager
 * for a stream URL. Finally it builds the base player, wraps it in `IMADaiAdsPlayer` and hands
 * that player back to the manager.
 */
package com.ixletor.vstb7.player.ima

import android.app.Application
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.media3.common.util.UnstableApi
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.player.PlayerBuilder
import com.ixletor.vstb7.player.ad.AdPlaybackPolicy
import com.ixletor.vstb7.player.ad.IMAAdUIVisibilityPreference
import com.ixletor.vstb7.player.ad.cuepoint.policy.DefaultAdCuePointPlaybackPolicy
import com.ixletor.vstb7.player.ad.cuepoint.policy.DefaultAdCuePointPlaybackPolicyHandler
import com.ixletor.vstb7.player.ima.internal.sdk.AdEventListenerProxy
import com.ixletor.vstb7.player.ima.internal.sdk.AdsLoaderManager
import com.ixletor.vstb7.player.ima.internal.sdk.IMADaiAdsPlayer
import com.ixletor.vstb7.player.ima.model.ssai.SSAIAdsRequest
import com.ixletor.vstb7.player.ima.model.ssai.vod.VodSSAIAdsRequest
import com.ixletor.vstb7.player.internal.PLAYER_ERROR_COMPONENT
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@UnstableApi
class IMADaiAdsPlayerBuilder : PlayerBuilder() {

    /**
     * Stays null until set by the caller; the first VOD build without one stores the default
     * policy here, so later builds on this instance reuse it.
     */
    private var adPlaybackPolicy: AdPlaybackPolicy? = null
    private var adUIElementVisibilityPreference: IMAAdUIVisibilityPreference? = null
    /**
     * Replaced by a new manager on every `build` call.
     */
    private var adsLoaderManager: AdsLoaderManager? = null
    /**
     * Passed unchanged to `getStreamURL`, including when it is null because no timeout was set.
     */
    private var streamURLLoadTimeoutMs:Long? = null

    /**
     * With a stream URL, sets it as the media URL before building the base player. Without one,
     * builds the base player with no URL set here and no cue point handler, even for VOD.
     */
    private fun buildIMADaiAdsPlayer(
        platformContext: Any?,
        streamURL: String?,
        adsRenderingView: FrameLayout,
        adEventListenerProxy: AdEventListenerProxy,
        isVODPlayback: Boolean
    ): IMADaiAdsPlayer {
        return streamURL?.let {
            // Configure underlying player
            super.mediaURL(it)
            val player = super.build(platformContext)
                // Create ad cue point policy handler for VOD playback, storing a default policy if none was set
            val adCuePointPlaybackPolicyHandler = if (isVODPlayback) {
                // A cue point policy handler is created only for VOD playback; live playback gets
                // null.
                DefaultAdCuePointPlaybackPolicyHandler(
                    player, adPlaybackPolicy ?: DefaultAdCuePointPlaybackPolicy().apply {
                        setAdPlaybackRules(102, 203, 302, 400, 501)
                    }.also { adPlaybackPolicy = it }
                )
            } else null
            // Initialize IMA player wrapper
            IMADaiAdsPlayer(
                player,
                adsRenderingView,
                adEventListenerProxy,
                adCuePointPlaybackPolicyHandler,
                defaultPlayerLogger
            )
        } ?: run {
            // No stream URL: create the IMA player without a media URL or policy handler
            val player = super.build(platformContext)
            IMADaiAdsPlayer(player, adsRenderingView, adEventListenerProxy, null,defaultPlayerLogger)
        }
    }

    /**
     * Returns this builder so setters can be chained before `build`.
     */
    fun adPlaybackPolicy(adPlaybackPolicy: AdPlaybackPolicy) = this.apply {
        this.adPlaybackPolicy = adPlaybackPolicy
    }

    fun adUIElementVisibilityPreference(adUIElementVisibilityPreference: IMAAdUIVisibilityPreference):IMADaiAdsPlayerBuilder = this.apply {
        this.adUIElementVisibilityPreference = adUIElementVisibilityPreference
    }

    /**
     * build the ads supported IMAPlayer instance.
     *
     * @param platformContext Android Context (must be an Application instance)
     * @param adsRequest SSAIAdsRequest data.
     * @param rootContainerView View (or child of the ViewGroup) that receives the ads rendering view.
     * @return Result<IMAPlayer, Error>
     */
    suspend fun build(
        platformContext: Any?,
        adsRequest: SSAIAdsRequest,
        rootContainerView:View
    ): Result<IMAPlayer, Error> {
        try {
            // `check` throws `IllegalStateException` for a null or non-Application context; the
            // catch below turns that into a `Failure` result instead of throwing.
            check(platformContext is Application)
        }catch (exception:Exception){
            defaultPlayerLogger.trace { "Player Builder prerequisites error: ${exception.message}" }
            // `toString` keeps the error text non-null even if the exception has no message.
            val error = Error.create(PLAYER_ERROR_COMPONENT, exception.message.toString())
            return Result.Failure(error)
        }
        val adEventListenerProxy = AdEventListenerProxy()
        // The earlier check guarantees an `Application`, which is a `Context`, so this cast holds.
        adsLoaderManager = AdsLoaderManager(platformContext as Context,adUIElementVisibilityPreference,defaultPlayerLogger)
        defaultPlayerLogger.trace { "Reusing provided AdsLoader instance for improved performance." }

        val adsRenderingView = adsLoaderManager?.adsRenderingView
        adsRenderingView?.let { adView ->
            defaultPlayerLogger.trace {
                "AdsRenderingView: instance=${adView::class.simpleName}, " +
                        "size=${adView.width}x${adView.height}, " +
                        "measuredSize=${adView.measuredWidth}x${adView.measuredHeight}, " +
                        "visibility=${adView.visibility}"
            }
        } ?: defaultPlayerLogger.trace { "AdsRenderingView is null" }

        // The view is moved on the main dispatcher because Android view hierarchy changes must run
        // on the UI thread.
        adsRenderingView?.let { adView ->
            withContext(Dispatchers.Main) {
                // Uses the root view itself if it is a `ViewGroup`, otherwise its parent; if
                // neither is a `ViewGroup`, the ads view is left unattached.
                val container = rootContainerView as? ViewGroup
                    ?: rootContainerView.parent as? ViewGroup
                container?.let {
                    defaultPlayerLogger.trace {
                        "RootContainerView: instance=${it::class.simpleName}, " +
                                "size=${it.width}x${it.height}, " +
                                "measuredSize=${it.measuredWidth}x${it.measuredHeight}, " +
                                "childCount=${it.childCount}"
                    }
                } ?: defaultPlayerLogger.trace { "RootContainerView parent is not a ViewGroup or null" }
                container?.apply {
                    // A view that already has a parent makes `addView` throw, so it is detached
                    // from any earlier container first.
                    if (adView.parent != null){
                       (adView.parent as ViewGroup).removeView(adView)
                    }
                    addView(adView)
                }
            }
        }

        // The request is loaded before the stream URL is requested, because the URL is read from
        // this manager afterwards.
        adsLoaderManager?.load(adsRequest, adEventListenerProxy)
        val streamURL = adsLoaderManager?.getStreamURL(streamURLLoadTimeoutMs)
        val isVODPlayback = adsRequest is VodSSAIAdsRequest

        // The cast requires the manager to expose a `FrameLayout`; a null view or another view
        // type throws here.
        val player = buildIMADaiAdsPlayer(
            platformContext,
            streamURL,
            adsRenderingView = adsRenderingView as FrameLayout,
            adEventListenerProxy,
            isVODPlayback
        )
        // The player is handed back only after it is built, since it depends on the stream URL the
        // manager produced.
        adsLoaderManager?.setPlayer(player)
        return Result.Success(player)
    }

    /**
     * Sets the timeout, in milliseconds, used when waiting for the stream URL in `build`.
     */
    fun setStreamURLLoadTimeoutMs(streamURLLoadTimeoutMs:Long):IMADaiAdsPlayerBuilder = this.apply {
          this.streamURLLoadTimeoutMs = streamURLLoadTimeoutMs
    }
}
