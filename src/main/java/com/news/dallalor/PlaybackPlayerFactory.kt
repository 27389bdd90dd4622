/*
 * Turns a content authorization token into a playable ComposablePlayer and attaches heartbeat and
 * analytics to it. createPlayer is the entry point: hasAds picks either a plain PlayerBuilder
 * player or an IMA DAI player, and the DAI path builds an SSAI request whose ad tag parameters are
 * rewritten by applyAdTagMacros using the advertising ID, package name and AnalyticsTokens values.
 * Both paths map media type and DRM from the token the same way, and build failures are logged and
 * become a null player. Once a player exists, a heartbeat manager may be started and an analytics
 * session begun, which cleanUp later ends.
 */
package com.news.dallalor

import android.app.Activity
import android.app.Application
import android.view.View
import androidx.media3.common.util.UnstableApi
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.heartbeat.HeartbeatFactory
import com.ixletor.vstb7.heartbeat.model.HeartbeatConfiguration
import com.ixletor.vstb7.platform.PlatformAuthorizer
import com.ixletor.vstb7.platform.model.ConsumptionType
import com.ixletor.vstb7.platform.model.ContentAuthorizationToken
import com.ixletor.vstb7.platform.model.DrmType
import com.ixletor.vstb7.player.ComposablePlayer
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.PlayerBuilder
import com.ixletor.vstb7.player.ad.AdOverlayUIScope
import com.ixletor.vstb7.player.ad.AdPlaybackPolicy
import com.ixletor.vstb7.player.ad.cuepoint.policy.DefaultAdCuePointPlaybackPolicy
import com.ixletor.vstb7.player.composablePlayerWith
import com.ixletor.vstb7.player.ima.IMADaiAdsPlayerBuilder
import com.ixletor.vstb7.player.ima.IMAPlayer
import com.ixletor.vstb7.player.ima.model.ssai.SSAIAdsRequest
import com.ixletor.vstb7.player.ima.model.ssai.live.LiveSSAIAdsRequest
import com.ixletor.vstb7.player.ima.model.ssai.vod.VodSSAIAdsRequest
import com.ixletor.vstb7.player.model.DRMScheme
import com.ixletor.vstb7.player.model.MediaType
import com.ixletor.vstb7.player.model.PlaybackProperties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Builds players for authorized content: a simple player when the token carries no
 * SSAI identifiers, otherwise an IMA DAI ads player.
 */
@UnstableApi
@Instrumented
class PlaybackPlayerFactory(
    private val context: Application,
    private val serverConfig: AuthorizationConfig,
    private val analytics: AnalyticsManaging
) {

    /**
     * Returns null when either player path fails, and in that case no heartbeat or analytics
     * session is started. A token with ads never falls back to the simple player: if the DAI build
     * fails, the result is null.
     */
    suspend fun createPlayer(
        token: ContentAuthorizationToken,
        contentId: String,
        consumptionType: String,
        activity: Activity,
        authorizer: PlatformAuthorizer,
        adOverlayViews: List<android.view.View> = emptyList()
    ): ComposablePlayer? {
        LogInstrumentation.d("PlaybackPlayerFactory", "Creating player for content: $contentId")

        // The choice rests only on the token's SSAI identifiers, not on consumptionType, so a LIVE
        // request whose token carries only contentSourceId still takes the ads path and then gets
        // null from buildSsaiAdsRequest.
        val player = if (!hasAds(token)) {
            LogInstrumentation.d("PlaybackPlayerFactory", "No ads, creating simple player")
            // The simple Player is wrapped so both branches yield the same ComposablePlayer type
            // for the heartbeat and analytics calls below.
            createSimplePlayer(token)?.let { composablePlayerWith(it) }
        } else {
            LogInstrumentation.d("PlaybackPlayerFactory", "SSAI ads enabled, creating IMA ads player")
            createImaPlayer(token, consumptionType, adOverlayViews, activity)
        }

        // Heartbeat setup runs before the analytics session starts. Neither step can undo the
        // player, so a skipped heartbeat still returns the player.
        if (player != null) {
            // Initialize heartbeat using SDK's HeartbeatManager
            startHeartbeat(player, token, contentId, authorizer)

            // Start analytics playback session
            analytics.startPlayback(token, player)
            LogInstrumentation.d("PlaybackPlayerFactory", "Analytics playback session started")
        }

        return player
    }

    private fun hasAds(token: ContentAuthorizationToken): Boolean {
        // Either identifier counts; a null or empty string is treated as absent.
        return !token.assetKey.isNullOrEmpty() || !token.contentSourceId.isNullOrEmpty()
    }

    private fun createSimplePlayer(token: ContentAuthorizationToken): Player? {
        return try {
            // Unlike the DAI path, no PlaybackProperties bitrate limits are set here. Any
            // exception from the builder is caught below and reported as null.
            PlayerBuilder()
                .mediaURL(token.contentURL)
                .drmLicenseURL(token.licenseURL)
                .mediaType(toPlayerMediaType(token.mediaType))
                .drmScheme(
                    when (token.drmType) {
                        // Only WIDEVINE maps to a DRM scheme; every other or null drmType plays
                        // without DRM, even if licenseURL is set.
                        DrmType.WIDEVINE -> DRMScheme.WIDEVINE
                        else -> DRMScheme.NONE
                    }
                )
                .build(context)
        } catch (e: Exception) {
            LogInstrumentation.e("PlaybackPlayerFactory", "Failed to create simple player: ${e.message}")
            null
        }
    }

    @OptIn(UnstableApi::class)
    private suspend fun createImaPlayer(
        token: ContentAuthorizationToken,
        consumptionType: String,
        adOverlayViews: List<android.view.View>,
        activity: Activity
    ): ComposablePlayer? {
        return try {
            // Bitrate preferences bound adaptive selection between 100_000 and 30_000_000, and
            // apply only to the ads player.
            val playbackProps = PlaybackProperties.Builder()
                .preferredMaxBitrate(30_000_000)
                .preferredMinBitrate(100_000)
                .build()

            val builder = IMADaiAdsPlayerBuilder()
            builder.mediaURL(token.contentURL)
            builder.drmLicenseURL(token.licenseURL)
            builder.playbackProperties(playbackProps)
            builder.adPlaybackPolicy(buildAdPlaybackPolicy())
            builder.mediaType(toPlayerMediaType(token.mediaType))
            builder.drmScheme(
                when (token.drmType) {
                    DrmType.WIDEVINE -> DRMScheme.WIDEVINE
                    else -> DRMScheme.NONE
                }
            )
            // The activity's decor view is used as the ad container. The return inside run leaves
            // createImaPlayer with null, skipping the request and build.
            val adContainer: View = activity.window?.decorView
                ?: run {
                    LogInstrumentation.e("PlaybackPlayerFactory", "Root view is null, cannot create IMA ads player")
                    return null
                }
            // This suspends while the advertising ID is fetched on the IO dispatcher. A null
            // request, meaning the identifier for the chosen consumption type is missing, ends
            // with null and no log line.
            val request = buildSsaiAdsRequest(
                consumptionType = consumptionType,
                token = token,
                adOverlayViews = adOverlayViews
            ) ?: return null

            // Only a Result.Success yields a player; any other Result becomes null without
            // logging, while thrown exceptions are logged by the catch.
            val result = builder.build(context, request, adContainer)
            (result as? Result.Success<IMAPlayer, *>)?.value?.let { composablePlayerWith(it) }
        } catch (e: Exception) {
            LogInstrumentation.e("PlaybackPlayerFactory", "Failed to create IMA ads player: ${e.message}")
            null
        }
    }

    /**
     * Builds the appropriate [SSAIAdsRequest] subtype for the given [consumptionType].
     *
     * - [ConsumptionType.LIVE] -> [LiveSSAIAdsRequest]  (requires assetKey)
     * - [ConsumptionType.VOD]  -> [VodSSAIAdsRequest]   (requires contentSourceId)
     *
     * Returns null if required fields are missing.
     */
    @OptIn(UnstableApi::class)
    private suspend fun buildSsaiAdsRequest(
        consumptionType: String,
        token: ContentAuthorizationToken,
        adOverlayViews: List<android.view.View>
    ): SSAIAdsRequest? {
        val mediaType = toPlayerMediaType(token.mediaType)
        // Only a Map under the custom key adParams is used, and each key and value is turned into
        // a String with toString. Any other type or a missing entry gives null, so no ad tag
        // parameters are sent.
        val adParams = (token.custom?.get("adParams") as? Map<*, *>)
            ?.mapNotNull { (key, value) -> key.toString() to value.toString() }
            ?.toMap()

        // Add macros
        val overwriteAdParams = applyAdTagMacros(adParams)

        // Set ad overlay UI scope
        val adsUiScope = adOverlayViews.map { AdOverlayUIScope(it) }

        // toConsumptionType only returns LIVE or VOD, so this when covers every case without an
        // else.
        return when (toConsumptionType(consumptionType)) {
            ConsumptionType.LIVE -> {
                // A LIVE request needs assetKey even if the token passed hasAds through
                // contentSourceId alone.
                val assetKey = token.assetKey ?: return null
                LiveSSAIAdsRequest(
                    adTagParameters = overwriteAdParams,
                    adUIScopes = adsUiScope,
                    mediaType = mediaType,
                    assetKey = assetKey
                )
            }
            ConsumptionType.VOD -> {
                // A VOD request needs contentSourceId and also passes the token's contentID as
                // videoId.
                val contentSourceId = token.contentSourceId ?: return null
                VodSSAIAdsRequest(
                    adTagParameters = overwriteAdParams,
                    adUIScopes = adsUiScope,
                    mediaType = mediaType,
                    contentSourceId = contentSourceId,
                    videoId = token.contentID
                )
            }
        }
    }

    @OptIn(UnstableApi::class)
    private fun buildAdPlaybackPolicy(): AdPlaybackPolicy {
        val policy = DefaultAdCuePointPlaybackPolicy()
        // The rule values are passed to the SDK policy exactly as listed.
        policy.setAdPlaybackRules(100, 200, 302, 403, 501)
        return policy
    }

    private fun startHeartbeat(
        player: ComposablePlayer,
        token: ContentAuthorizationToken,
        contentId: String,
        authorizer: PlatformAuthorizer
    ) {
        // Create heartbeat configuration
        val heartbeatConfig = HeartbeatConfiguration(
            withCustomId = serverConfig.customId(),
            pulseInterval = 60_000L // 60 seconds in milliseconds
        )

        // Only initialize if heartbeat flag is true
        if (token.heartbeatFlag != true) {
            // A null flag is treated like false, so only an explicit true continues.
            LogInstrumentation.d("PlaybackPlayerFactory", "Heartbeat flag is not true, skipping heartbeat initialization")
            return
        }

        // A token with the flag set but no heartbeatToken also skips the heartbeat, silently.
        val heartbeatHeader = token.heartbeatToken ?: return

        // Create HeartbeatManager using SDK's HeartbeatFactory
        HeartbeatFactory.createHeartbeatManager(
            sessionId = contentId,
            appGuid = serverConfig.appGuid(),
            heartbeatTokenRaw = heartbeatHeader,
            heartbeatConfig = heartbeatConfig,
            platformAuthorizer = authorizer,
            player = player
        )
    }

    /**
     * Ends the analytics session that createPlayer started. The factory keeps no player reference,
     * so this does not release any player.
     */
    fun cleanUp(){
        LogInstrumentation.d("PlaybackPlayerFactory", "Cleaning up player factory")
        analytics.endPlayback()
    }


    /**
     * Null or any unlisted platform media type defaults to HLS.
     */
    private fun toPlayerMediaType(mediaType: com.ixletor.vstb7.platform.model.MediaType?): MediaType {
        return when (mediaType) {
            com.ixletor.vstb7.platform.model.MediaType.DASH -> MediaType.DASH
            com.ixletor.vstb7.platform.model.MediaType.HLS -> MediaType.HLS
            else -> MediaType.HLS
        }
    }

    private fun toConsumptionType(consumptionType: String): ConsumptionType {
        // Matching is exact and case-sensitive: "VOD" gives VOD, while "vod", an empty string or
        // anything else gives LIVE.
        return if (consumptionType == "VOD") {
            ConsumptionType.VOD
        } else {
            ConsumptionType.LIVE
        }
    }

    /**
     * The advertising ID is fetched first, even when adTagParams is null and null is returned.
     * Entries are read from the original map and written to a copy, so rewrites never affect
     * iteration.
     */
    private suspend fun applyAdTagMacros(adTagParams: Map<String, String>?): Map<String, String>? {
        val rdid = fetchAdvertisingId()
        adTagParams?.let {
            val overwriteParams = adTagParams.toMutableMap()
            adTagParams.forEach { (key, value) ->
                if (key == "cust_params") {
                    // cust_params gets substring replacement of embedded macros rather than
                    // whole-value replacement.
                    overwriteParams[key] = replaceCustomParamMacros(value)
                } else if (value.startsWith("~") && value.endsWith("~")) {
                    val sanitizedValue = value.removePrefix("~").removeSuffix("~")

                    // is_lat, npa, ltd and rdp all get the same "1" or "0" from
                    // getLimitAdTrackingFlag.
                    val replacement = when (sanitizedValue) {
                        "rdid" -> rdid
                        "idtype" -> "idfa"
                        "msid" -> context.packageName
                        "is_lat" -> getLimitAdTrackingFlag()
                        "npa" -> getLimitAdTrackingFlag()
                        "ltd" -> getLimitAdTrackingFlag()
                        "rdp" -> getLimitAdTrackingFlag()
                        "an" -> AnalyticsTokens.appName()
                        else -> ""
                    }

                    overwriteParams[key] = replacement
                    LogInstrumentation.d("AdTag Overwrite", "$sanitizedValue: ${overwriteParams[key]}")
                }
            }

            return overwriteParams
        }

        return null
    }

    /**
     * Each macro is replaced wherever it occurs in the string; any text without a listed macro
     * passes through unchanged.
     */
    private fun replaceCustomParamMacros(input: String): String {
        val appBundle = context.packageName

        // Perform the replacements
        val updatedCustomValue = input
            .replace("~appBundle~", appBundle)
            .replace("~appName~", AnalyticsTokens.appName())
            .replace("~appStoreUrl~", AnalyticsTokens.appStoreUrl())
            .replace("~usPrivacy~", if (getLimitAdTrackingFlag() == "0") "1YNN" else "1YYN")

        LogInstrumentation.d("AdTagOverwrite", "cust_params: $updatedCustomValue")

        return updatedCustomValue
    }

    // Returns the zeroed ID when ad tracking is limited; on failure, an empty ID
    suspend fun fetchAdvertisingId(): String {
        // getAdvertisingIdInfo blocks and must not run on the main thread, so the lookup is moved
        // to the IO dispatcher.
        return withContext(Dispatchers.IO) {
            try {
                val adInfo: AdvertisingIdClient.Info = AdvertisingIdClient.getAdvertisingIdInfo(context)
                if (adInfo.isLimitAdTrackingEnabled) {
                    "00000000-0000-0000-0000-000000000000"
                } else {
                    adInfo.id
                }
            } catch (e: Exception) {
                // Any failure, such as the lookup being unavailable, is logged and yields an empty
                // ID instead of throwing into player creation.
                LogInstrumentation.e("PlaybackPlayerFactory", e.message.toString())
                ""
            }.toString()
        }
    }

    /**
     * Returns the 'is_lat' value: "1" when ad tracking is limited, else "0".
     */
    private fun getLimitAdTrackingFlag(): String {
        // The flag comes from AnalyticsTokens, not from the AdvertisingIdClient info read in
        // fetchAdvertisingId, so the two sources can disagree.
        return if (AnalyticsTokens.isLimitAdTrackingEnabled()) {
            "1"
        } else {
            "0"
        }
    }

    companion object
}
