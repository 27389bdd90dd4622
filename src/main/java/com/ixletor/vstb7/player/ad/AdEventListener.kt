/*
 * Callbacks for the start and end of an ad break; both default to doing nothing.
 */
package com.ixletor.vstb7.player.ad

/** Hears a player's ads. */
interface AdEventListener {
    fun onAdBreakStart(adBreakInfo: AdBreakInfo) {}
    fun onAdBreakEnd(adBreakInfo: AdBreakInfo) {}
}
