package com.ixletor.vstb7.player.audio.browser

import android.app.Application
import android.content.Context

import androidx.media3.common.util.UnstableApi

import com.ixletor.vstb7.player.MediaPlaylistPlayerBuilder
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.PlayerGlobalResources
import com.ixletor.vstb7.player.audio.browser.notification.PlayerNotificationProperties
import com.ixletor.vstb7.player.internal.CorePlayer
import com.ixletor.vstb7.player.model.DRMScheme

/**
 * Builder implementation that provides ways to configure and create an audio [Player] instance
 *
 */
@UnstableApi
public class AudioPlayerBuilder : MediaPlaylistPlayerBuilder() {

    private var isPlayerForHeadUnit: Boolean? = null

    /**
     * Stays null unless playerNotificationProperties() is called, and is passed to the player as
     * is.
     */
    private var playerNotificationProperties: PlayerNotificationProperties? = null

    /**
     * Specifies whether the [Player] is intended for a head unit screen
     *
     * The default value is "false"
     *
     * @param isPlayerForHeadUnit
     *   Indicates whether the returned [Player] is intended for a head unit screen
     *
     * @return This builder object after setting the option.
     */
    public fun isPlayerForHeadUnit(isPlayerForHeadUnit: Boolean = false): AudioPlayerBuilder {
        this.isPlayerForHeadUnit = isPlayerForHeadUnit
        return this
    }

    /**
     * Both checks throw IllegalStateException before any player is created: the context must be an
     * Application and at least one playlist item must be set.
     */
    override fun build(platformContext: Any?): Player {
        check(platformContext is Application)
        check(mediaPlaylistItems.isNotEmpty())

        // Source URL, media type and DRM settings come only from the first playlist item, while
        // the full list is still handed to the player.
        val sourceContentURL = mediaPlaylistItems[0].baseConfiguration.contentURL
        val downloadConfiguration = mediaPlaylistItems[0].downloadConfiguration
        // Downloaded content is identified by its download ID, streamed content by its URL
        val contentId = downloadConfiguration?.downloadID ?: sourceContentURL
        val mediaType = mediaPlaylistItems[0].baseConfiguration.mediaType
        val drmLicenseURL = mediaPlaylistItems[0].drmConfiguration?.licenseURL
        // Falls back to Widevine when the first item has no DRM configuration or no scheme.
        val drmScheme = mediaPlaylistItems[0].drmConfiguration?.drmScheme
            ?: DRMScheme.WIDEVINE
        // This builder always passes null for DRM custom data, offline and Widevine modular
        // properties and the metadata listeners. It always passes true for
        // useAudioManagerForAudioFocus.
        return CorePlayer(
            playerExecutionLooper = PlayerGlobalResources.getPlaybackLooper(),
            sourceContentURL = sourceContentURL,
            mediaType = mediaType,
            drmLicenseURL = drmLicenseURL,
            drmScheme = drmScheme,
            contentId = contentId,
            mediaPlaylistItems = mediaPlaylistItems,
            applicationContext = (platformContext as Context),
            logger = logger,
            userAgent = userAgent,
            playbackProperties = playbackProperties,
            drmCustomData = null,
            offlinePlaybackProperties = null,
            widevineModularProperties = null,
            allowPlaybackOnInsecureDevice = allowPlaybackOnInsecureDevice,
            additionalSecurityPolicy = additionalSecurityPolicy,
            repeatPlaybackOnStreamEnd = repeatPlaybackOnStreamEnd,
            networkStack = networkStack,
            inbandMessageListener = null,
            dateRangeMetadataListener = null,
            id3MetadataListener = null,
            customHeaders = customHeaders,
            preferredAudioLanguage = preferredAudioLanguage,
            preferredSubtitleLanguage = preferredSubtitleLanguage,
            seekPreference = seekPreference,
            renderingView = renderingView,
            renderingSurface = renderingSurface,
            decoderConfiguration = decoderConfiguration,
            useAudioManagerForAudioFocus = true,
            playerNotificationProperties = playerNotificationProperties,
            excludeMediaSession = excludeMediaSession
        )
    }

    /**
     * Specifies the [PlayerNotificationProperties] to be used for [Player] control notification
     *
     * @param playerNotificationProperties
     *   [PlayerNotificationProperties] to be used for [Player] control notification
     *
     * @return This builder object after setting the option.
     */
    public fun playerNotificationProperties(
        playerNotificationProperties: PlayerNotificationProperties
    ): AudioPlayerBuilder {
        this.playerNotificationProperties = playerNotificationProperties
        return this
    }

}
