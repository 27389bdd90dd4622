/*
 * Bridges the player's ad callbacks into the analytics ad adapter. An AdEventListener registered
 * at construction receives break, ad, cue-point, error and tracking callbacks, updates four
 * nullable state fields and forwards the matching fire calls. The getters the adapter base class
 * calls read those fields, and return "UNKNOWN", -1 or false until the relevant callback has
 * arrived. Events queued in the shared deferredPlayerEvents map are replayed through the video
 * adapter once all ads have loaded, then removed. Break positions come from breakPosition, which
 * turns content time positions into PRE, MID or POST.
 */
package com.ixletor.vstb7.analytics.provider.npaw.internal

import androidx.media3.exoplayer.ExoPlaybackException
import com.npaw.analytics.video.ads.AdAdapter
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.error.ExceptionalError
import com.ixletor.vstb7.error.hexErrorCode
import com.ixletor.vstb7.player.ad.AdBreakInfo
import com.ixletor.vstb7.player.ad.AdComposedPlayer
import com.ixletor.vstb7.player.ad.AdContentTimePosition
import com.ixletor.vstb7.player.ad.AdEventListener
import com.ixletor.vstb7.player.ad.AdInfo
import com.ixletor.vstb7.player.ad.AdInsertionType
import com.ixletor.vstb7.player.ad.AdTrackingEvent
import java.util.concurrent.TimeUnit

/**
 * deferredPlayerEvents is keyed by event name with string parameters, is shared with the creator
 * of this adapter, and is emptied here after replay.
 */
internal class NPAWAdPlayerAdapter(private val qpAdPlayer: AdComposedPlayer, private val deferredPlayerEvents: MutableMap<String, Map<String, String>>) : AdAdapter<AdComposedPlayer>(qpAdPlayer)
{
    /**
     * Set on break start and cleared on break end; read by the ad count and position getters.
     */
    private var activeAdBreak: AdBreakInfo? = null

    /**
     * Replaced wholesale by each onAdBreakInfosAvailable call and read only by getExpectedPattern.
     */
    private var adBreaks: List<AdBreakInfo>? = null

    /**
     * Cue points in milliseconds; its size gives the break counts, and its values are converted to
     * seconds for getBreaksTime.
     */
    private var scheduledBreakOffsetsMs: LongArray? = null

    /**
     * Set on ad start and cleared on ad end, so between ads the metadata getters report their
     * defaults.
     */
    private var activeAd: AdInfo? = null

    private val internalAdEventListener = object : AdEventListener
    {
        override fun onAdBreakEnd(adBreakInfo: AdBreakInfo?)
        {
            // State is cleared before the stop is fired, so getters read after this point see no
            // active break.
            activeAdBreak = null
            fireAdBreakStop()
            defaultNPAWAnalyticsAdPlayerAdapterLogger.trace { "Firing ad break stop" }
        }

        override fun onAdBreakInfosAvailable(adBreakInfos: List<AdBreakInfo>)
        {
            adBreaks = adBreakInfos
        }

        override fun onAdBreakStart(adBreakInfo: AdBreakInfo?)
        {
            activeAdBreak = adBreakInfo
            fireAdBreakStart()
            defaultNPAWAnalyticsAdPlayerAdapterLogger.trace { "Firing ad break start" }
        }

        override fun onAdCuePointsAvailable(cuePoints: LongArray)
        {
            scheduledBreakOffsetsMs = cuePoints
        }

        override fun onAdEnd(adInfo: AdInfo)
        {
            activeAd = null
            fireStop()
            defaultNPAWAnalyticsAdPlayerAdapterLogger.trace { "Firing ad stop" }
        }

        override fun onAdError(error: Error)
        {
            // Exceptional errors are reported as fatal and carry their throwable; all other errors
            // are reported as non-fatal.
            when (error)
            {
                is ExceptionalError ->
                {
                    // ExoPlayer playback exceptions are not reported as ad errors.
                    if (error.internalException !is ExoPlaybackException)
                    {
                        fireFatalError(
                            errorCode = error.hexErrorCode(),
                            errorMsg = error.errorMessage,
                            errorMetadata = error.contextDescription,
                            throwable = error.internalException
                        )
                    }
                }
                else ->
                {
                    fireError(
                        errorCode = error.hexErrorCode(),
                        errorMsg = error.errorMessage,
                        errorMetadata = error.contextDescription
                    )
                }
            }

            defaultNPAWAnalyticsAdPlayerAdapterLogger.trace { "Firing ad error" }
        }

        override fun onAdStart(adInfo: AdInfo)
        {
            // The ad is stored first so the getters describe it, and join is fired straight after
            // start because no separate join signal is used.
            activeAd = adInfo
            fireStart()
            defaultNPAWAnalyticsAdPlayerAdapterLogger.trace { "Firing ad start" }
            fireJoin()
            defaultNPAWAnalyticsAdPlayerAdapterLogger.trace { "Firing ad join" }
        }

        override fun onAdTrackingEvent(adTrackingEvent: AdTrackingEvent)
        {
            defaultNPAWAnalyticsAdPlayerAdapterLogger.trace { "Firing ad tracking event: $adTrackingEvent" }
            when (adTrackingEvent)
            {
                AdTrackingEvent.AD_CLICKED_EVENT ->
                {
                    val data: Map<String, String>? = adTrackingEvent.data

                    if (data != null)
                    {
                        // The redirect URL, when present, becomes the click name; a missing data
                        // map or key still fires a click, just without a name.
                        val adRedirectionUrl = data["clickedAdRedirectUrl"]

                        if (adRedirectionUrl != null)
                        {
                            fireClick(name = adRedirectionUrl)
                        }
                        else
                        {
                            fireClick()
                            defaultNPAWAnalyticsAdPlayerAdapterLogger.trace { "Ad redirect URL is null" }
                        }
                    }
                    else
                    {
                        fireClick()
                        defaultNPAWAnalyticsAdPlayerAdapterLogger.trace { "Ad data is null" }
                    }

                    defaultNPAWAnalyticsAdPlayerAdapterLogger.trace { "Firing ad click" }
                }

                AdTrackingEvent.AD_PAUSED_EVENT ->
                {
                    firePause()
                    defaultNPAWAnalyticsAdPlayerAdapterLogger.trace { "Firing ad pause" }
                }

                AdTrackingEvent.AD_RESUMED_EVENT ->
                {
                    fireResume()
                    defaultNPAWAnalyticsAdPlayerAdapterLogger.trace { "Firing ad resume" }
                }

                AdTrackingEvent.AD_FIRST_QUARTILE_EVENT ->
                {
                    // Quartiles are numbered 1 to 3: first quartile 1, midpoint 2, third quartile
                    // 3.
                    fireQuartile(1)
                    defaultNPAWAnalyticsAdPlayerAdapterLogger.trace { "Firing ad first quartile" }
                }

                AdTrackingEvent.AD_MIDPOINT_EVENT ->
                {
                    fireQuartile(2)
                    defaultNPAWAnalyticsAdPlayerAdapterLogger.trace { "Firing ad midpoint" }
                }

                AdTrackingEvent.AD_THIRD_QUARTILE_EVENT ->
                {
                    fireQuartile(3)
                    defaultNPAWAnalyticsAdPlayerAdapterLogger.trace { "Firing ad third quartile" }
                }

                AdTrackingEvent.AD_SKIPPED_EVENT ->
                {
                    fireSkip()
                    defaultNPAWAnalyticsAdPlayerAdapterLogger.trace { "Firing ad skip" }
                }

                AdTrackingEvent.ALL_ADS_LOADED_EVENT ->
                {
                    // Ad init is fired before the deferred events are replayed, so they arrive
                    // after initialisation.
                    fireAdInit()
                    defaultNPAWAnalyticsAdPlayerAdapterLogger.trace { "Firing ad init" }
                    maybeFireDeferredEvents()
                }

                else ->
                {
                    /* no-op */
                }
            }
        }
    }

    init
    {
        // Kotlin runs property initialisers and init blocks in declaration order, so
        // internalAdEventListener is already built when it is registered here.
        qpAdPlayer.registerAdListener(eventListener = internalAdEventListener)
    }

    /**
     * Each entry goes to videoAdapter with a mutable copy of its parameters; when videoAdapter is
     * null the calls are skipped but the map is still cleared.
     */
    private fun maybeFireDeferredEvents()
    {
        if (deferredPlayerEvents.isNotEmpty())
        {
            deferredPlayerEvents.forEach {
                videoAdapter?.fireEvent(it.key, it.value?.toMutableMap())
                defaultNPAWAnalyticsAdPlayerAdapterLogger.trace { "Firing deferred event: ${it.key}" }
            }

            // Clearing stops a later ALL_ADS_LOADED event from replaying the same events again.
            deferredPlayerEvents.clear()
        }
    }

    override fun getAdCampaign(): String
    {
        return activeAd?.adVastProperties?.description ?: "UNKNOWN"
    }

    override fun getAdCreativeId(): String
    {
        return activeAd?.adVastProperties?.creativeId ?: "UNKNOWN"
    }

    override fun getAdInsertionType(): String
    {
        // Only CSAI and SSAI are mapped; any other insertion type reports "UNKNOWN".
        return when (qpAdPlayer.adInsertionType)
        {
            AdInsertionType.CSAI ->
            {
                InsertionType.CLIENT_SIDE.value
            }
            AdInsertionType.SSAI ->
            {
                InsertionType.SERVER_SIDE.value
            }
            else ->
            {
                "UNKNOWN"
            }
        }
    }

    override fun getAdProvider(): String
    {
        return activeAd?.adVastProperties?.advertiser ?: "UNKNOWN"
    }

    override fun getBreaksTime(): MutableList<*>?
    {
        // toSeconds truncates, so cue points [0, 600000, 1805500] become [0, 600, 1805].
        return scheduledBreakOffsetsMs?.map { TimeUnit.MILLISECONDS.toSeconds(it) }?.toMutableList()
    }

    override fun getDuration(): Double
    {
        // Truncated to whole seconds, so durationMs 15500 gives 15.0; -1.0 when no ad is active.
        return activeAd?.let { TimeUnit.MILLISECONDS.toSeconds(it.durationMs.toLong()).toDouble() } ?: -1.0
    }

    override fun getExpectedAds(): Int
    {
        // Total ads in the current break, or -1 outside a break.
        return activeAdBreak?.totalAds ?: -1
    }

    override fun getExpectedBreaks(): Int
    {
        // Counts every cue point, so three cue points give 3 whether or not they have played.
        return scheduledBreakOffsetsMs?.size ?: -1
    }

    override fun getExpectedPattern(): MutableMap<String, List<Int>>
    {
        // Groups totalAds by position: breaks PRE(1), MID(3) and MID(2) give {PRE=[1], MID=[3,
        // 2]}. Breaks with no known position are left out. The cast holds because getOrPut only
        // ever inserts mutableListOf here.
        val result = mutableMapOf<String, List<Int>>()

        adBreaks?.forEach { adBreakInfo ->
            val adBreakPosition = adBreakInfo.contentTimePosition.breakPosition()

            if (adBreakPosition != null)
            {
                (result.getOrPut(adBreakPosition) { mutableListOf<Int>() } as MutableList<Int>).add(adBreakInfo.totalAds)
            }
        }

        return result
    }

    override fun getGivenAds(): Int
    {
        // Returns the same value as getExpectedAds.
        return activeAdBreak?.totalAds ?: -1
    }

    override fun getGivenBreaks(): Int
    {
        // Returns the same value as getExpectedBreaks.
        return scheduledBreakOffsetsMs?.size ?: -1
    }

    override fun getIsAdSkippable(): Boolean
    {
        return activeAd?.isSkippable ?: false
    }

    override fun getPlayerName(): String
    {
        return "Quickplay Player"
    }

    override fun getPlayerVersion(): String
    {
        return "7.1.84"
    }

    override fun getPlayhead(): Double
    {
        // Reported in seconds, like the duration.
        return activeAd?.let {
            (it.durationMs - it.remainingTimeMs).toDouble() / 1000
        } ?: -1.0
    }

    override fun getPosition(): AdPosition
    {
        val breakPosition = activeAdBreak?.contentTimePosition?.breakPosition()

        // The PRE, MID or POST string is passed to AdPosition.valueOf; a break with no known
        // position gives UNKNOWN.
        return if (breakPosition != null) AdPosition.valueOf(breakPosition) else AdPosition.UNKNOWN
    }

    override fun getResource(): String
    {
        // Reports the player's content URL, not a URL belonging to the ad.
        return qpAdPlayer.contentURL
    }

    override fun getTitle(): String
    {
        // Prefers the VAST title, then the ad's own title, then "UNKNOWN".
        return activeAd?.adVastProperties?.adTitle ?: activeAd?.adTitle ?: "UNKNOWN"
    }
}

/**
 * Extension on a nullable receiver, so a null position falls through to else and returns null. The
 * returned strings are both the keys of getExpectedPattern and the names passed to
 * AdPosition.valueOf.
 */
private fun AdContentTimePosition?.breakPosition(): String?
{
    return when (this)
    {
        AdContentTimePosition.PREROLL ->
        {
            "PRE"
        }
        AdContentTimePosition.MIDROLL ->
        {
            "MID"
        }
        AdContentTimePosition.POSTROLL ->
        {
            "POST"
        }
        else ->
        {
            null
        }
    }
}
