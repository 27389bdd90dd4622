package com.ixletor.vstb7.player.ima.model.ssai.vod

import com.ixletor.vstb7.player.ad.AdOverlayUIScope
import com.ixletor.vstb7.player.ima.model.ssai.SSAIAdsRequest
import com.ixletor.vstb7.player.model.MediaType

/** An on-demand stream, named by its content source id and video id. */
class VodSSAIAdsRequest(
    adTagParameters: Map<String, String>?,
    adUIScopes: List<AdOverlayUIScope>,
    mediaType: MediaType,
    val contentSourceId: String,
    val videoId: String,
) : SSAIAdsRequest(adTagParameters, adUIScopes, mediaType)
