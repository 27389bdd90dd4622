package com.ixletor.vstb7.player.ad

/**
 * Use [CompanionAd] to configure companion ads, such as site links or banners, that are
 * tied to the current ad
 *
 */
public data class CompanionAd(
    /**
     * Companion ad width, in pixels.
     */
    val width: Int? = 0,
    /**
     * Companion ad height, in pixels.
     */
    val height: Int? = 0,
    /**
     * Companion ad resource URI.
     */
    val resourceURI: String? = null,
    /**
     * Companion ad alternate text.
     */
    val altText: String? = null,
    /**
     * Companion ad destination URL, such as the URL of a website.
     */
    val clickThroughURL: String? = null,
    /**
     * Companion ad click tracking URL.
     */
    val clickTrackingURL: String? = null,
    /**
     * API framework required to load companion ad.
     */
    val apiFramework: String? = null,
)
