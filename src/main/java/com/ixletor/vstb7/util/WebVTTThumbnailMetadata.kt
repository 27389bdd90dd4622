package com.ixletor.vstb7.util

/**
 * A WebVTT thumbnail cue: the time range in milliseconds it covers and its image URL.
 */
data class WebVTTThumbnailMetadata(val thumbnailTimeRange: LongRange, val thumbnailURL: String)
