/*
 * Request models for content authorization: the app's asset, plus the data and request for partner
 * content. They use Moshi-generated adapters, and optional JSON fields that are absent take the
 * Kotlin defaults.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonClass

/**
 * A piece of content the app asks the platform to authorize. The parameter order and defaults are
 * those PlatformAssetJsonAdapter constructs with.
 */
@JsonClass(generateAdapter = true)
data class PlatformAsset(
    val mediaID: String,
    val mediaType: MediaType,
    val consumptionType: ConsumptionType,
    val catalogType: String,
    val drmType: DrmType = DrmType.NONE,
    val delivery: Delivery = Delivery.STREAMING,
    val quality: Quality? = null,
    val playbackMode: PlaybackMode? = null,
    val primaryContentId: String? = null,
    val eventId: String? = null,
    val startTime: String? = null,
    val endTime: String? = null,
    val disableSsai: Boolean = false,
    val urlParameters: Map<String, String>? = null,
    val custom: Map<String, Any>? = null
)

/**
 * Whether the asset is streamed or downloaded; it is STREAMING unless set.
 */
enum class Delivery { STREAMING, DOWNLOAD }

enum class Quality { SD, HD, UHD }

enum class PlaybackMode { LIVE, RESTART, CATCHUP }

/**
 * A partner's content and its deeplink; deeplinkToken may be null.
 */
@JsonClass(generateAdapter = true)
data class PartnerAuthorizationData(
    val contentID: String,
    val deeplinkURL: String,
    val deeplinkToken: String?
)

/**
 * Identifies the device and the content for partner authorization.
 */
@JsonClass(generateAdapter = true)
data class PartnerContentAuthorizationRequest(
    val deviceType: String,
    val deviceID: String,
    val contentID: String,
    val consumptionType: ConsumptionType,
    val catalogType: String
)
