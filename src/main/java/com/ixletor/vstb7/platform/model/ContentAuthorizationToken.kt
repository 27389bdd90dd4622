package com.ixletor.vstb7.platform.model

/**
 * What the platform answers when it authorizes a piece of content for playback: where to play it
 * from, its DRM, its server-side ad stream and its heartbeat.
 */
data class ContentAuthorizationToken(
    val contentID: String,
    val contentURL: String,
    val mediaType: MediaType,
    val drmType: DrmType,
    val licenseURL: String? = null,
    val assetKey: String? = null,
    val contentSourceId: String? = null,
    val custom: Map<String, Any?>? = null,
    val heartbeatFlag: Boolean? = null,
    val heartbeatToken: String? = null,
)
