package com.ixletor.vstb7.player.internal.exo.playlist

import android.net.Uri
import android.os.Bundle
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import com.ixletor.vstb7.player.MediaPlaylistItem
import com.ixletor.vstb7.player.internal.exo.util.getDRMScheme
import com.ixletor.vstb7.player.internal.exo.util.getExoMimeType
import com.ixletor.vstb7.player.internal.exo.util.getExoUUID
import com.ixletor.vstb7.player.internal.exo.util.getMediaType
import com.ixletor.vstb7.player.internal.exo.util.maybeBuildAdTagURL

private const val DEFAULT_MEDIA_ID = ""

/**
 * Extension function which converts position discontinuity reason `DISCONTINUITY_REASON_*`
 * constants to the corresponding media playlist item transition trigger values.
 *
 * @param exoReason The position discontinuity reason in which the discontinuity occurs
 * @return one of the following values
 * - 100 when [exoReason] is [Player.DISCONTINUITY_REASON_AUTO_TRANSITION]
 * - 101 when [exoReason] is [Player.DISCONTINUITY_REASON_SEEK]
 * - 102 when [exoReason] is [Player.DISCONTINUITY_REASON_SEEK_ADJUSTMENT]
 * - 103 when [exoReason] is [Player.DISCONTINUITY_REASON_SKIP]
 * - 101 for all other reasons
 */
fun getMediaPlaylistItemTransitionTrigger(@Player.DiscontinuityReason exoReason: Int): Int {
    // Any reason not listed here, such as a period removal, is reported as the seek trigger 101.
    return when (exoReason) {
        Player.DISCONTINUITY_REASON_AUTO_TRANSITION -> 100
        Player.DISCONTINUITY_REASON_SEEK -> 101
        Player.DISCONTINUITY_REASON_SEEK_ADJUSTMENT -> 102
        Player.DISCONTINUITY_REASON_SKIP -> 103
        else -> 101
    }
}

/**
 * Bundle key for customMetadata in MediaMetadata extras. toMediaItem writes it and
 * toMediaPlaylistItem reads it back.
 */
const val PARAM_CUSTOM_METADATA = "custom-metadata"

/**
 * Includes the media metadata configuration to the the dispatching [MediaItem] object.
 *
 * @param mediaPlaylistItem The user provided [MediaPlaylistItem] which holds the raw configuration of the media item.
 * @return [MediaItem] with metadata [mediaPlaylistItem]
 */
@UnstableApi
fun MediaItem.toIncludeMetadataConfiguration(mediaPlaylistItem: MediaPlaylistItem): MediaItem {
    //include all configuration set by user in localConfiguration field to media playlist item.
    val baseConfiguration = MediaPlaylistItem.BaseConfiguration(
        contentURL = this.localConfiguration?.uri.toString(),
        mediaType = this.localConfiguration?.mimeType.getMediaType(),
        mediaId = mediaPlaylistItem.baseConfiguration.mediaId,
        mediaMetadata = mediaPlaylistItem.baseConfiguration.mediaMetadata,
        customMetadata = mediaPlaylistItem.baseConfiguration.customMetadata
    )

    // Content URL, media type, DRM and ads come from this item's local configuration. Media id and
    // both metadata fields come from mediaPlaylistItem.
    val mediaPlaylistItemBuilder = MediaPlaylistItem.Builder(baseConfiguration)

    // Extra conversions for adding DRM and Ads
    this.localConfiguration?.drmConfiguration?.let { drmConfiguration ->
        drmConfiguration.licenseUri?.let { licenseUri ->
            val drmConfig = MediaPlaylistItem.DRMConfiguration(
                drmScheme = drmConfiguration.scheme.getDRMScheme(),
                licenseURL = licenseUri.toString(),
                licenseHeaders = drmConfiguration.licenseRequestHeaders
            )
            mediaPlaylistItemBuilder.drmConfiguration(drmConfig)
        }
    }

    // The ad tag URI is stored as an explicit adTagUrl, so toMediaItem uses it directly instead of
    // building a dynamic URL.
    this.localConfiguration?.adsConfiguration?.let {
        val adReqConfig =
            MediaPlaylistItem.AdsConfiguration.AdRequest(adTagUrl = it.adTagUri.toString())
        val adsConfig = MediaPlaylistItem.AdsConfiguration(adRequest = adReqConfig)
        mediaPlaylistItemBuilder.adsConfiguration(adsConfig)
    }

    // Rebuilding through toMediaItem applies its metadata precedence, so a non-null mediaMetadata
    // replaces customMetadata.
    return mediaPlaylistItemBuilder.build().toMediaItem()
}

/**
 * Extension function to create and retrieve a [MediaItem] from
 * [MediaPlaylistItem]
 *
 * @return [MediaItem]
 */
@UnstableApi
fun MediaPlaylistItem.toMediaItem(): MediaItem {
    val mediaItemBuilder =
        MediaItem.Builder().setUri(Uri.parse(this.baseConfiguration.contentURL))
            .setMimeType(this.baseConfiguration.mediaType.getExoMimeType())

    // A null media id becomes DEFAULT_MEDIA_ID.
    mediaItemBuilder.setMediaId(this.baseConfiguration.mediaId?: DEFAULT_MEDIA_ID)

    //if user has passed the whole MediaMetadata object, utilize that. Otherwise, put metadata in extras.
    val mediaMetadata = this.baseConfiguration.mediaMetadata
    // A full MediaMetadata wins, and customMetadata is then not written anywhere.
    if (mediaMetadata != null) {
        mediaItemBuilder.setMediaMetadata(mediaMetadata)
    } else {
        val extras = Bundle()
        this.baseConfiguration.customMetadata?.let { customMetadata ->
            extras.putString(PARAM_CUSTOM_METADATA, customMetadata)
        }
        // Metadata stays unset when there is no custom metadata, so an empty extras bundle is
        // never attached.
        if (extras.isEmpty.not()) {
            /**
             * Set metadata extras for the media item.
             * If the MediaItemMetadata is set by the user then do nothing, else set it with extras.
             */
            val metadata = MediaMetadata.Builder()
            metadata.setExtras(extras)
            mediaItemBuilder.setMediaMetadata(metadata.build())
        }
    }

    //Adding DRM to MediaItem
    this.drmConfiguration?.let { drmConfig ->
        val licenseConfig = MediaItem.DrmConfiguration.Builder(drmConfig.drmScheme.getExoUUID())
            .setLicenseUri(Uri.parse(drmConfig.licenseURL)).setMultiSession(true)
            .setLicenseRequestHeaders(drmConfig.licenseHeaders ?: emptyMap()).build()
        // Multi-session is always enabled, and null license headers become an empty map.
        mediaItemBuilder.setDrmConfiguration(licenseConfig)
    }

    //Adding Ads config to MediaItem
    this.adsConfiguration?.let { adsConfig ->
        val adReq = adsConfig.adRequest
        // An explicit adTagUrl takes precedence. Only when it is null is the URL built by
        // maybeBuildAdTagURL.
        adReq.adTagUrl?.let {
            mediaItemBuilder.setAdsConfiguration(
                MediaItem.AdsConfiguration.Builder(Uri.parse(it)).build()
            )
        } ?: run {
            val dynamicUrl = adReq.maybeBuildAdTagURL()
            mediaItemBuilder.setAdsConfiguration(
                MediaItem.AdsConfiguration.Builder(Uri.parse(dynamicUrl)).build()
            )
        }
    }

    return mediaItemBuilder.build()
}

/**
 * Extension function to create and retrieve a list of [MediaItem]s from
 * [MediaPlaylistItem]s
 *
 * @return List of [MediaItem]s
 */
@UnstableApi
fun List<MediaPlaylistItem>.toMediaItems(): List<MediaItem> {
    return map { it.toMediaItem() }
}

fun MediaItem.toMediaPlaylistItem(): MediaPlaylistItem {
    // Extras may be null, and customMetadata is then null as well.
    val extras = this.mediaMetadata.extras
    // mediaMetadata is passed whole, so converting back with toMediaItem takes the full-metadata
    // branch and keeps the custom-metadata extra inside it.
    val baseConfiguration = MediaPlaylistItem.BaseConfiguration(
        contentURL = this.localConfiguration?.uri.toString(),
        mediaType = this.localConfiguration?.mimeType.getMediaType(),
        mediaId = this.mediaId,
        mediaMetadata = this.mediaMetadata,
        customMetadata = extras?.getString(PARAM_CUSTOM_METADATA)
    )

    val mediaPlaylistItemBuilder = MediaPlaylistItem.Builder(baseConfiguration)
    // Extra conversions for adding DRM and Ads
    this.localConfiguration?.drmConfiguration?.let { drmConfiguration ->
        drmConfiguration.licenseUri?.let { licenseUri ->
            val drmConfig = MediaPlaylistItem.DRMConfiguration(
                drmScheme = drmConfiguration.scheme.getDRMScheme(),
                licenseURL = licenseUri.toString(),
                licenseHeaders = drmConfiguration.licenseRequestHeaders
            )
            mediaPlaylistItemBuilder.drmConfiguration(drmConfig)
        }
    }

    this.localConfiguration?.adsConfiguration?.let {
        val adReqConfig =
            MediaPlaylistItem.AdsConfiguration.AdRequest(adTagUrl = it.adTagUri.toString())
        val adsConfig = MediaPlaylistItem.AdsConfiguration(adRequest = adReqConfig)
        mediaPlaylistItemBuilder.adsConfiguration(adsConfig)
    }
    return mediaPlaylistItemBuilder.build()
}

fun List<MediaItem>.toMediaPlaylistItems(): List<MediaPlaylistItem> {
    return map { it.toMediaPlaylistItem() }
}
