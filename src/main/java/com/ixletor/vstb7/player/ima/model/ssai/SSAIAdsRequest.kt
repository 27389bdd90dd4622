package com.ixletor.vstb7.player.ima.model.ssai

import com.ixletor.vstb7.player.ad.AdOverlayUIScope
import com.ixletor.vstb7.player.model.MediaType

/** A request for a stream with server-side inserted ads. */
abstract class SSAIAdsRequest(
    val adTagParameters: Map<String, String>?,
    val adUIScopes: List<AdOverlayUIScope>,
    val mediaType: MediaType,
)
