package com.ixletor.vstb7.player.ad

import com.ixletor.vstb7.error.Error

/** Hears a player's ads. */
interface AdEventListener {
    fun onAdBreakStart(adBreakInfo: AdBreakInfo) {}
    fun onAdBreakEnd(adBreakInfo: AdBreakInfo) {}
    fun onAdStart(adInfo: AdInfo) {}
    fun onAdEnd(adInfo: AdInfo) {}
    fun onAdTrackingEvent(adTrackingEvent: AdTrackingEvent) {}
    fun onAdError(error: Error) {}
}
