/*
 * Creates an ExoPlayer-backed Player. The setters record the media URL, licence URL, media type,
 * DRM scheme and playback properties. build turns them into a configured ExoPlayer wrapped in
 * CorePlayer, and loads the media when a URL was given.
 */
package com.ixletor.vstb7.player

import android.content.Context
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.ExoPlayer
import com.ixletor.vstb7.player.ima.defaultPlayerLogger
import com.ixletor.vstb7.player.internal.CorePlayer
import com.ixletor.vstb7.player.model.DRMScheme
import com.ixletor.vstb7.player.model.MediaType
import com.ixletor.vstb7.player.model.PlaybackProperties

/**
 * Builds a [Player] over an ExoPlayer for a media URL, its media type, DRM scheme and licence URL and
 * the playback properties. The built player starts loading at once.
 */
open class PlayerBuilder {
    /**
     * Null until mediaURL is called; while it is null, build loads nothing.
     */
    private var mediaURL: String? = null
    private var drmLicenseURL: String? = null
    /**
     * Defaults: the OTHER media type, no DRM and default playback properties.
     */
    private var mediaType: MediaType = MediaType.OTHER
    private var drmScheme: DRMScheme = DRMScheme.NONE
    private var playbackProperties: PlaybackProperties = PlaybackProperties()

    /**
     * Each setter returns this builder, so calls chain; a later call overwrites an earlier one.
     */
    fun mediaURL(mediaURL: String): PlayerBuilder = apply { this.mediaURL = mediaURL }

    fun drmLicenseURL(drmLicenseURL: String?): PlayerBuilder = apply { this.drmLicenseURL = drmLicenseURL }

    fun mediaType(mediaType: MediaType): PlayerBuilder = apply { this.mediaType = mediaType }

    fun drmScheme(drmScheme: DRMScheme): PlayerBuilder = apply { this.drmScheme = drmScheme }

    fun playbackProperties(playbackProperties: PlaybackProperties): PlayerBuilder =
        apply { this.playbackProperties = playbackProperties }

    /** [platformContext] is the Android Context the player runs in. */
    fun build(platformContext: Any?): Player {
        // A null or non-Context argument fails with IllegalArgumentException before any player is
        // made.
        val context = requireNotNull(platformContext as? Context) { "platformContext must be an Android Context" }
        // Every build makes a new ExoPlayer, so one builder can build several players.
        val exoPlayer = ExoPlayer.Builder(context).build()
        // The bitrate bounds are set on the track selection before the media is loaded.
        exoPlayer.trackSelectionParameters = exoPlayer.trackSelectionParameters.buildUpon()
            .setMaxVideoBitrate(playbackProperties.preferredMaxBitrate)
            .setMinVideoBitrate(playbackProperties.preferredMinBitrate)
            .build()
        val player = CorePlayer(exoPlayer, defaultPlayerLogger)
        mediaURL?.let { url ->
            val drmUUID = when (drmScheme) {
                DRMScheme.WIDEVINE -> C.WIDEVINE_UUID
                DRMScheme.PLAYREADY -> C.PLAYREADY_UUID
                // Without DRM no DRM configuration is set, so drmLicenseURL is ignored.
                DRMScheme.NONE -> null
            }
            // Example: DASH with WIDEVINE gives the MPD MIME type and a Widevine DRM configuration
            // that carries the licence URL; OTHER sets no MIME type.
            player.load(
                MediaItem.Builder()
                    .setUri(url)
                    .setMimeType(
                        when (mediaType) {
                            MediaType.DASH -> MimeTypes.APPLICATION_MPD
                            MediaType.HLS -> MimeTypes.APPLICATION_M3U8
                            MediaType.SMOOTH_STREAMING -> MimeTypes.APPLICATION_SS
                            MediaType.OTHER -> null
                        }
                    )
                    .setDrmConfiguration(drmUUID?.let { MediaItem.DrmConfiguration.Builder(it).setLicenseUri(drmLicenseURL).build() })
                    .build()
            )
        }
        // This log line runs even when no URL was set, and then shows null.
        defaultPlayerLogger.info { "Built player for $mediaURL ($mediaType, DRM $drmScheme)" }
        return player
    }
}
