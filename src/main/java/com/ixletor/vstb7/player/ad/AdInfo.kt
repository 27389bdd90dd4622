package com.ixletor.vstb7.player.ad

/** One ad of a break. */
data class AdInfo(
    val adId: String?,
    val adPosition: Int,
    val streamPositionMs: Double,
    val durationMs: Double,
    val adIndexInPod: Double,
    val isRewindAllowed: Boolean,
    val minRewindPosition: Double,
    val isPlayed: Boolean,
    val adBreakInfo: AdBreakInfo,
    val adVASTProperties: AdVASTProperties,
)

/** What the ad's VAST response says about it. */
data class AdVASTProperties(
    val adSystem: String?,
    val adId: String?,
    val creativeId: String?,
    val creativeName: String?,
    val summary: String?,
    val adServer: String?,
    val surveyUrl: String?,
)
