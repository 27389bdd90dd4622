/*
 * Streaming formats, DRM systems and live or on-demand kinds of platform content.
 */
package com.ixletor.vstb7.platform.model

enum class MediaType { DASH, HLS, SMOOTH_STREAMING, MP4 }

enum class DrmType { NONE, WIDEVINE, PLAYREADY }

enum class ConsumptionType { LIVE, VOD }
