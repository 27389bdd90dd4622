/*
 * Wires the Google IMA ad SDK, through the Media3 ImaAdsLoader, into one native video player named
 * by playerId, and reports that player's ad lifecycle to a Kotlin callback and to Flutter over a
 * MethodChannel. Calls must follow an order: configure sets the enable flag, tag URL and ad type,
 * then initializeAds builds the loader, then createExoPlayer, createMediaItem and setupPlayer use
 * both. IMA callbacks flow from onAdEvent and onAdErrorEvent into handleAdEvent and handleAdError,
 * which fan out to notifyAdEvent for the listener and sendEvent for Flutter. dispose releases the
 * loader and clears the shared state, so later calls take the no-ads paths.
 */
package com.news.dallalor

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.ima.ImaAdsLoader
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.ads.AdsLoader
import androidx.media3.ui.PlayerView
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.newrelic.agent.android.instrumentation.Instrumented
import io.flutter.plugin.common.MethodChannel

/**
 * Manages IMA (Interactive Media Ads) integration for native video players
 * Uses the Google IMA SDK to handle video ads
 */
@UnstableApi
@Instrumented
class ImaAdsManager(
    private val context: Context,
    private val activity: Activity,
    private val playerId: String,
    private val channel: MethodChannel?
) {
    /**
     * Set only by initializeAds and cleared by dispose; while it is null, createExoPlayer returns
     * a plain player and setupPlayer takes its no-ads branch.
     */
    private var adsLoader: ImaAdsLoader? = null
    /**
     * Never true on its own: configure derives it from both the flag and the URL, and dispose
     * resets it to false.
     */
    private var adsEnabled = false
    private var adTagUrl: String? = null
    /**
     * Kept so the STARTED handler can reach the player attached to this view to apply muting.
     */
    private var playerView: PlayerView? = null

    // Add listener for ad events
    private var eventListener: ((String, Boolean) -> Unit)? = null

    // Ad configuration
    private var adType = "pre-roll"

    // Configure ads with URL and settings
    fun configure(adURL: String?, showAds: Boolean, adType: String?) {
        Log.d("ImaAdsManager", "Configuring ads:")
        Log.d("ImaAdsManager", "  URL: $adURL")
        Log.d("ImaAdsManager", "  showAds: $showAds")
        Log.d("ImaAdsManager", "  adType: $adType")

        // For example, showAds true with an empty string gives false, and showAds false with a
        // valid URL also gives false.
        adsEnabled = showAds && !adURL.isNullOrEmpty()
        adTagUrl = adURL
        // A null type falls back to "pre-roll", and this value is echoed in every Flutter payload
        // and by getAdType.
        this.adType = adType ?: "pre-roll"

        Log.d("ImaAdsManager", "Ads enabled: $adsEnabled")
    }

    /**
     * Create ExoPlayer with ad support
     */
    fun createExoPlayer(playerView: PlayerView): ExoPlayer {
        // All three must hold, so both configure and initializeAds must have run before this call,
        // or the player is built without ad support.
        return if (adsEnabled && adsLoader != null && !adTagUrl.isNullOrEmpty()) {
            try {
                Log.d("ImaAdsManager", "Creating ExoPlayer with IMA ads")
                Log.d("ImaAdsManager", "Ad URL: $adTagUrl")
                
                // Create data source factory
                val dataSourceFactory = DefaultDataSource.Factory(context)
                
                // Create media source factory with ads support
                val mediaSourceFactory = DefaultMediaSourceFactory(dataSourceFactory)
                    .setAdsLoaderProvider { adsConfiguration -> provideAdsLoader(adsConfiguration) }
                    .setAdViewProvider(playerView)
                
                // Create player
                val player = ExoPlayer.Builder(context)
                    .setMediaSourceFactory(mediaSourceFactory)
                    .build()
                
                Log.d("ImaAdsManager", "ExoPlayer with ads created successfully")
                player
            } catch (e: Exception) {
                // Any failure while building falls back to a plain player, so callers always get a
                // player, but ads are then silently off.
                Log.e("ImaAdsManager", "Error creating player with ads: ${e.message}")
                e.printStackTrace()
                // Fallback to regular player
                ExoPlayer.Builder(context).build()
            }
        } else {
            // Create regular player without ads
            Log.d("ImaAdsManager", "Creating regular ExoPlayer (no ads)")
            ExoPlayer.Builder(context).build()
        }
    }

    /**
     * Initialize IMA SDK for managing ad playback
     */
    fun initializeAds(playerView: PlayerView) {
        try {
            Log.d("ImaAdsManager", "Initializing IMA ads for player: $playerId")
            // The view is stored before the loader is built, so it is kept even if building fails.
            this.playerView = playerView

            // Both listeners route IMA callbacks into this class, which is how events reach the
            // listener and Flutter.
            val adsLoaderBuilder = ImaAdsLoader.Builder(context)
                .setDebugModeEnabled(true)  // Enable debug mode
                .setAdEventListener { adEvent -> onAdEvent(adEvent) }
                .setAdErrorListener { adErrorEvent -> onAdErrorEvent(adErrorEvent) }

            adsLoader = adsLoaderBuilder.build()

            Log.d("ImaAdsManager", "IMA ads loader created successfully")

        } catch (e: Exception) {
            // On failure adsLoader keeps its previous value (null on a first call), which sends
            // later steps down the no-ads paths.
            Log.e("ImaAdsManager", "Error initializing IMA ads: ${e.message}")
        }
    }

    /**
     * Provide ads loader for media items
     */
    private fun provideAdsLoader(adsConfiguration: MediaItem.AdsConfiguration): AdsLoader? {
        Log.d("ImaAdsManager", "AdsLoaderProvider called for: ${adsConfiguration.adTagUri}")
        // The same instance serves every configuration; the tag URI is only logged here, because
        // the loader reads it from the media item itself.
        return adsLoader
    }

    /**
     * Set the event listener to receive ad event callbacks
     */
    fun setEventListener(listener: (String, Boolean) -> Unit) {
        this.eventListener = listener
        Log.d("ImaAdsManager", "Ad event listener set for player: $playerId")
    }

    /**
     * Create MediaItem with ad configuration
     */
    fun createMediaItem(contentUri: Uri): MediaItem {
        // Only the flag and URL are checked here, not the loader, so a media item can carry an ad
        // tag even when initializeAds has not run.
        return if (adsEnabled && !adTagUrl.isNullOrEmpty()) {
            Log.d("ImaAdsManager", "Creating MediaItem with ads")
            Log.d("ImaAdsManager", "Content URI: $contentUri")
            Log.d("ImaAdsManager", "Ad tag URI: $adTagUrl")

            // The non-null assertion below holds because the condition above has already checked
            // that the URL is not null or empty.
            MediaItem.Builder()
                .setUri(contentUri)
                .setAdsConfiguration(
                    MediaItem.AdsConfiguration.Builder(Uri.parse(adTagUrl!!))
                        .build()
                )
                .build()
        } else {
            Log.d("ImaAdsManager", "Creating regular MediaItem (no ads)")
            MediaItem.fromUri(contentUri)
        }
    }

    /**
     * Set up the player with ads
     */
    fun setupPlayer(player: ExoPlayer, mediaItem: MediaItem) {
        try {
            // The loader is bound to the player before the media item is set, ahead of any prepare
            // the caller does, which the Media3 IMA loader needs before it can insert ads.
            if (adsEnabled && adsLoader != null) {
                Log.d("ImaAdsManager", "Setting up player with ads")

                // Set the player with our ads loader
                adsLoader?.setPlayer(player)

                // Set the media item
                player.setMediaItem(mediaItem)

                Log.d("ImaAdsManager", "Player setup with ads completed")
            } else {
                Log.d("ImaAdsManager", "Setting up player without ads")
                player.setMediaItem(mediaItem)
            }
        } catch (e: Exception) {
            // The fallback sets the same item again; an exception from this second call is not
            // caught and reaches the caller.
            Log.e("ImaAdsManager", "Error setting up player with media item: ${e.message}")
            e.printStackTrace()
            // Try to set media item without ads as fallback
            player.setMediaItem(mediaItem)
        }
    }

    /**
     * Handle ad events
     */
    private fun onAdEvent(adEvent: AdEvent) {
        Log.d("ImaAdsManager", "Ad event: ${adEvent.type}")
        handleAdEvent(adEvent)
    }

    /**
     * Handle ad errors
     */
    private fun onAdErrorEvent(adErrorEvent: AdErrorEvent) {
        Log.e("ImaAdsManager", "Ad error: ${adErrorEvent.error?.message}")
        handleAdError(adErrorEvent)
    }

    /**
     * Process ad events based on their type
     */
    private fun handleAdEvent(adEvent: AdEvent) {
        Log.d("ImaAdsManager", "Ad event: ${adEvent.type} for player: $playerId")

        // Maps each IMA type onto two outputs: listener names with a playing flag, and Flutter
        // method names. LOADED goes only to Flutter, while content pause and resume go only to the
        // listener.
        when (adEvent.type) {
            AdEvent.AdEventType.LOADED -> {
                Log.d("ImaAdsManager", "Ad LOADED")
                sendEvent("onAdLoaded", mapOf("playerId" to playerId, "adType" to adType))
            }

            AdEvent.AdEventType.STARTED -> {
                Log.d("ImaAdsManager", "Ad STARTED")
                notifyAdEvent("AD_STARTED", true)

                // Handle muting for ads
                if (NativeVideoPlayerState.isMuted(playerId)) {
                    (playerView?.player as? ExoPlayer)?.setVolume(0f)
                }

                // Sent after muting, so Flutter hears of the start only once the volume has been
                // applied.
                sendEvent("onAdStarted", mapOf("playerId" to playerId, "adType" to adType))
            }

            AdEvent.AdEventType.COMPLETED -> {
                Log.d("ImaAdsManager", "Ad COMPLETED")
                notifyAdEvent("AD_COMPLETED", false)
                sendEvent("onAdCompleted", mapOf("playerId" to playerId, "adType" to adType))
            }

            AdEvent.AdEventType.SKIPPED -> {
                Log.d("ImaAdsManager", "Ad SKIPPED")
                notifyAdEvent("AD_SKIPPED", false)
                sendEvent("onAdSkipped", mapOf("playerId" to playerId, "adType" to adType))
            }

            // Pause reports true and resume reports false under the name CONTENT_STARTED, so the
            // listener can track whether an ad holds the player.
            AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED -> {
                Log.d("ImaAdsManager", "Content pause requested (ad starting)")
                notifyAdEvent("CONTENT_PAUSED_FOR_AD", true)
            }

            AdEvent.AdEventType.CONTENT_RESUME_REQUESTED -> {
                Log.d("ImaAdsManager", "Content resume requested (ad finished)")
                notifyAdEvent("CONTENT_STARTED", false)
            }

            // The quartile events share one Flutter method and differ only in the progress value:
            // 25, 50 or 75.
            AdEvent.AdEventType.FIRST_QUARTILE -> {
                sendEvent("onAdProgress", mapOf("playerId" to playerId, "progress" to 25, "adType" to adType))
            }

            AdEvent.AdEventType.MIDPOINT -> {
                sendEvent("onAdProgress", mapOf("playerId" to playerId, "progress" to 50, "adType" to adType))
            }

            AdEvent.AdEventType.THIRD_QUARTILE -> {
                sendEvent("onAdProgress", mapOf("playerId" to playerId, "progress" to 75, "adType" to adType))
            }

            AdEvent.AdEventType.CLICKED -> {
                sendEvent("onAdClicked", mapOf("playerId" to playerId, "adType" to adType))
            }

            else -> {
                // Any other type is only logged and reaches neither the listener nor Flutter.
                Log.d("ImaAdsManager", "Unhandled ad event: ${adEvent.type}")
            }
        }
    }

    /**
     * Handle ad errors and failover scenarios
     */
    private fun handleAdError(adErrorEvent: AdErrorEvent) {
        // Fallback text is used when the event carries no error, so the payload never holds a
        // null.
        val errorMessage = adErrorEvent.error?.message ?: "Unknown ad error"
        // The code's string form is matched below as a substring, so either a numeric form or an
        // enum-like name can hit a branch.
        val errorCode = adErrorEvent.error?.errorCode?.toString() ?: "UNKNOWN"
        
        Log.e("ImaAdsManager", "Ad error: $errorMessage (Code: $errorCode)")
        
        // Handle specific ad failure scenarios
        when {
            // The branches only log, and the first match wins; substring matching means a code
            // string such as "1303" would also land in this branch.
            errorCode.contains("303") || errorCode.contains("VAST_NO_ADS_AFTER_WRAPPER") -> {
                Log.w("ImaAdsManager", "VAST_NO_ADS_AFTER_WRAPPER - No ads available from ad server")
                Log.w("ImaAdsManager", "This may be normal if the ad server has no inventory")
            }
            errorCode.contains("301") || errorCode.contains("VAST_LOAD_TIMEOUT") -> {
                Log.w("ImaAdsManager", "VAST_LOAD_TIMEOUT - Ad request timed out")
            }
            errorCode.contains("1009") || errorCode.contains("UNKNOWN_AD_RESPONSE") -> {
                Log.w("ImaAdsManager", "UNKNOWN_AD_RESPONSE - Invalid VAST/VMAP response")
            }
            errorCode.contains("900") || errorCode.contains("VAST_MALFORMED_RESPONSE") -> {
                Log.w("ImaAdsManager", "VAST_MALFORMED_RESPONSE - Malformed XML response")
            }
        }
        
        // Always notify the listener and Flutter of the error
        notifyAdEvent("AD_ERROR", false)
        // Sent whichever branch ran, or none, so Flutter gets one onAdError for every IMA error.
        sendEvent("onAdError", mapOf(
            "playerId" to playerId,
            "error" to errorMessage,
            "errorCode" to errorCode,
            "adType" to adType
        ))
    }

    /**
     * Notify listener about ad events
     */
    private fun notifyAdEvent(eventType: String, isPlaying: Boolean) {
        // The catch shields the IMA callback from exceptions thrown by the listener, which are
        // logged and dropped.
        try {
            Log.d("ImaAdsManager", "Notifying ad event: $eventType, isAdPlaying: $isPlaying")

            // Send to the listener
            eventListener?.invoke(eventType, isPlaying)

        } catch (e: Exception) {
            Log.e("ImaAdsManager", "Error notifying ad event: ${e.message}")
        }
    }

    /**
     * Send ad events to Flutter
     */
    private fun sendEvent(eventName: String, data: Map<String, Any>) {
        try {
            // Flutter method calls must run on the platform main thread, hence the post; the try
            // only covers scheduling, because invokeMethod runs later inside the posted block.
            channel?.let { methodChannel ->
                activity.runOnUiThread {
                    Log.d("ImaAdsManager", "Sending ad event: $eventName")
                    methodChannel.invokeMethod(eventName, data)
                }
            } ?: Log.d("ImaAdsManager", "MethodChannel not available, skipping event: $eventName")
        } catch (e: Exception) {
            Log.e("ImaAdsManager", "Error sending ad event: ${e.message}")
        }
    }

    /**
     * Skip the current ad
     */
    fun skipAd() {
        try {
            // Does nothing when initializeAds has not run or dispose has cleared the loader.
            adsLoader?.skipAd()
            Log.d("ImaAdsManager", "Ad skip requested")
        } catch (e: Exception) {
            Log.e("ImaAdsManager", "Error skipping ad: ${e.message}")
        }
    }

    /**
     * Log a request to pause ads
     */
    fun pauseAds() {
        try {
            Log.d("ImaAdsManager", "Ads pause requested")
        } catch (e: Exception) {
            Log.e("ImaAdsManager", "Error pausing ads: ${e.message}")
        }
    }

    /**
     * Log a request to resume ads
     */
    fun resumeAds() {
        try {
            Log.d("ImaAdsManager", "Ads resume requested")
        } catch (e: Exception) {
            Log.e("ImaAdsManager", "Error resuming ads: ${e.message}")
        }
    }

    /**
     * Get current ad type
     */
    fun getAdType(): String {
        return adType
    }

    /**
     * Clean up resources
     */
    fun dispose() {
        try {
            Log.d("ImaAdsManager", "Disposing IMA ads manager")
            // The loader is released before the reference is dropped; channel and activity are
            // kept, so configure and initializeAds can enable ads again.
            adsLoader?.release()
            adsLoader = null
            playerView = null
            adsEnabled = false
            adTagUrl = null
            eventListener = null
        } catch (e: Exception) {
            Log.e("ImaAdsManager", "Error disposing ads manager: ${e.message}")
        }
    }
}
