package com.ixletor.vstb7.player.ima.model.ssai.live

import com.ixletor.vstb7.player.ad.AdOverlayUIScope
import com.ixletor.vstb7.player.ima.model.ssai.SSAIAdsRequest
import com.ixletor.vstb7.player.model.MediaType

/** A live stream, named by its asset key. */
class LiveSSAIAdsRequest(
    adTagParameters: Map<String, String>?,
    adUIScopes: List<AdOverlayUIScope>,
    mediaType: MediaType,
    val assetKey: String,
) : SSAIAdsRequest(adTagParameters, adUIScopes, mediaType)
