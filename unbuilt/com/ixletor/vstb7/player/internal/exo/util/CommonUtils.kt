/*
 * Turns an ad request into an IMA server-side ad insertion URI string, and converts between Media3
 * DRM UUIDs or MIME types and the player's own DRMScheme and MediaType values. Each ad field is
 * copied onto the builder only when present, and the conversions fall back to a default for values
 * they don't recognise.
 */
package com.ixletor.vstb7.player.internal.exo.util

import androidx.media3.common.C
import androidx.media3.common.MimeTypes.APPLICATION_M3U8
import androidx.media3.common.MimeTypes.APPLICATION_MPD
import androidx.media3.common.MimeTypes.APPLICATION_SS
import androidx.media3.common.util.Assertions
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ima.ImaServerSideAdInsertionUriBuilder
import com.ixletor.vstb7.player.MediaPlaylistItem
import com.ixletor.vstb7.player.model.DRMScheme
import com.ixletor.vstb7.player.model.MediaType
import java.util.UUID

/**
 * Builds the IMA server-side ad insertion URI for the given [adRequest].
 *
 */
@UnstableApi
internal fun maybeBuildAdTagURL(adRequest: MediaPlaylistItem.AdsConfiguration.AdRequest) =
    ImaServerSideAdInsertionUriBuilder().apply {
        // Absent fields are skipped, leaving the builder's defaults in place.
        adRequest.adsId?.let { this.setAdsId(it) }
        adRequest.apiKey?.let { this.setApiKey(it) }
        adRequest.contentUrl?.let { this.setContentUrl(it) }
        adRequest.streamActivityMonitorId?.let { this.setStreamActivityMonitorId(it) }

        adRequest.manifestSuffix?.let { this.setManifestSuffix(it) }

        // An empty parameter map is not passed on.
        adRequest.adTagParameters?.let {
            if (it.isNotEmpty()) {
                this.setAdTagParameters(it)
            }
        }

        // The timeout arrives as a Long but the builder takes an Int, e.g. 5000L becomes 5000.
        adRequest.loadMediaTimeoutMs?.let { this.setLoadVideoTimeoutMs(it.toInt()) }

        // Only HLS and DASH streams are accepted; any other format fails the state check.
        when (adRequest.format) {
            MediaType.HLS -> this.setFormat(C.CONTENT_TYPE_HLS)
            MediaType.DASH -> this.setFormat(C.CONTENT_TYPE_DASH)
            else -> Assertions.checkState(false)
        }

        adRequest.videoId?.let { this.setVideoId(it) }
        adRequest.contentSourceId?.let { this.setContentSourceId(it) }
        adRequest.assetKey?.let { this.setAssetKey(it) }
        adRequest.authToken?.let { this.setAuthToken(it) }
    }.build().toString()

/**
 * Helper method to extract [DRMScheme] from Exo's [UUID] objects.
 *
 */
internal fun getDRMScheme(exoUUID: UUID) = when(exoUUID) {
    // Any unrecognised UUID is reported as Widevine.
    C.WIDEVINE_UUID -> DRMScheme.WIDEVINE
    C.PLAYREADY_UUID -> DRMScheme.PLAYREADY
    C.CLEARKEY_UUID -> DRMScheme.CLEARKEY
    else -> DRMScheme.WIDEVINE
}

/**
 * Helper method to extract Exo's [UUID] objects from [DRMScheme].
 *
 */
internal fun getExoUUID(drmScheme: DRMScheme) = when(drmScheme) {
    // Remaining schemes map to the Widevine UUID.
    DRMScheme.WIDEVINE -> C.WIDEVINE_UUID
    DRMScheme.PLAYREADY -> C.PLAYREADY_UUID
    DRMScheme.CLEARKEY -> C.CLEARKEY_UUID
    else -> C.WIDEVINE_UUID
}

/**
 * Helper method to extract [MediaType] from Exo's MimeType [String].
 *
 */
internal fun getMediaType(exoMimeType: String?) = when(exoMimeType) {
    // Null or unknown MIME types become OTHER.
    APPLICATION_MPD -> MediaType.DASH
    APPLICATION_M3U8 -> MediaType.HLS
    APPLICATION_SS -> MediaType.SMOOTH_STREAMING
    else -> MediaType.OTHER
}

/**
 * Helper method to extract Exo's MimeType [String] from [MediaType].
 *
 */
internal fun getExoMimeType(mediaType: MediaType) = when(mediaType) {
    // OTHER and any unlisted type give null, so the result type is nullable.
    MediaType.DASH -> APPLICATION_MPD
    MediaType.HLS -> APPLICATION_M3U8
    MediaType.SMOOTH_STREAMING -> APPLICATION_SS
    else -> null
}
