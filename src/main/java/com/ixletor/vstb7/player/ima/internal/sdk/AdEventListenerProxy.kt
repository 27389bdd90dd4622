/*
 * Bridges IMA SDK events to the SDK's own AdEventListener interface. It passes on only the starts
 * and ends of ad breaks, and logs errors.
 */
package com.ixletor.vstb7.player.ima.internal.sdk

import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.ixletor.vstb7.player.ad.AdEventListener
import com.ixletor.vstb7.player.ima.internal.logger
import com.ixletor.vstb7.player.ima.internal.util.toAdBreakInfo
import java.util.concurrent.CopyOnWriteArraySet

/** Hears the IMA SDK's ad events and errors: passes the ad breaks on to the registered [AdEventListener]s, logs the errors. */
class AdEventListenerProxy : AdEvent.AdEventListener, AdErrorEvent.AdErrorListener {
    /**
     * A copy-on-write set: adding the same listener twice has no effect, and adding one during
     * dispatch does not disturb the loop in progress.
     */
    private val listeners = CopyOnWriteArraySet<AdEventListener>()

    fun addListener(eventListener: AdEventListener) {
        listeners.add(eventListener)
    }

    override fun onAdEvent(adEvent: AdEvent) {
        logger.trace { "Ad event ${adEvent.type}" }
        val ad = adEvent.ad
        // Events without an ad are dropped, and the AdBreakInfo is rebuilt for each listener.
        listeners.forEach { listener ->
            when (adEvent.type) {
                AdEvent.AdEventType.AD_BREAK_STARTED -> ad?.let { listener.onAdBreakStart(it.toAdBreakInfo()) }
                AdEvent.AdEventType.AD_BREAK_ENDED -> ad?.let { listener.onAdBreakEnd(it.toAdBreakInfo()) }
                else -> {}
            }
        }
    }

    /**
     * Errors only reach the log, not the listeners.
     */
    override fun onAdError(adErrorEvent: AdErrorEvent) {
        val adError = adErrorEvent.error
        logger.error { "Ad error ${adError.errorCode}: ${adError.message}" }
    }
}
