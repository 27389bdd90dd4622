package com.ixletor.vstb7.player.ima.internal.sdk

import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.player.ad.AdEventListener
import com.ixletor.vstb7.player.ima.internal.logger
import com.ixletor.vstb7.player.ima.internal.util.toAdBreakInfo
import com.ixletor.vstb7.player.ima.internal.util.toAdInfo
import com.ixletor.vstb7.player.ima.internal.util.toAdTrackingEvent
import java.util.concurrent.CopyOnWriteArraySet

/** Hears the IMA SDK's ad events and errors and passes them on to the registered [AdEventListener]s. */
class AdEventListenerProxy : AdEvent.AdEventListener, AdErrorEvent.AdErrorListener {
    private val listeners = CopyOnWriteArraySet<AdEventListener>()

    fun addListener(eventListener: AdEventListener) {
        listeners.add(eventListener)
    }

    override fun onAdEvent(adEvent: AdEvent) {
        logger.trace { "Ad event ${adEvent.type}" }
        val ad = adEvent.ad
        val trackingEvent = toAdTrackingEvent(adEvent)
        listeners.forEach { listener ->
            when (adEvent.type) {
                AdEvent.AdEventType.AD_BREAK_STARTED -> ad?.let { listener.onAdBreakStart(it.toAdBreakInfo()) }
                AdEvent.AdEventType.AD_BREAK_ENDED -> ad?.let { listener.onAdBreakEnd(it.toAdBreakInfo()) }
                AdEvent.AdEventType.STARTED -> ad?.let { listener.onAdStart(it.toAdInfo()) }
                AdEvent.AdEventType.COMPLETED, AdEvent.AdEventType.SKIPPED -> ad?.let { listener.onAdEnd(it.toAdInfo()) }
                else -> {}
            }
            listener.onAdTrackingEvent(trackingEvent)
        }
    }

    override fun onAdError(adErrorEvent: AdErrorEvent) {
        val adError = adErrorEvent.error
        logger.error { "Ad error ${adError.errorCode}: ${adError.message}" }
        val error = Error.create(adError.errorCodeNumber, adError.message)
        listeners.forEach { it.onAdError(error) }
    }
}
