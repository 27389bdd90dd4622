/*
 * Converts Google IMA SDK ads and ad events into the player's own ad model: break info, per-ad
 * info, VAST properties and tracking events. toAdInfo is the entry point for an Ad, and it calls
 * toAdBreakInfo and toVASTProperties on the same Ad to fill its nested fields. Durations that IMA
 * reports in seconds are cut to whole seconds by toLong, then turned into milliseconds as Double.
 * Fields IMA does not provide are filled with -1.0 or TEXT_VALUE_UNKNOWN. toAdTrackingEvent stands
 * alone and maps one AdEvent to one tracking constant.
 */
package com.ixletor.vstb7.player.internal.exo.ima.util

import com.google.ads.interactivemedia.v3.api.Ad
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.AdEvent.AdEventType
import com.ixletor.vstb7.player.ad.AdBreakInfo
import com.ixletor.vstb7.player.ad.AdInfo
import com.ixletor.vstb7.player.ad.AdTrackingEvent
import com.ixletor.vstb7.player.ad.AdVASTProperties
import com.ixletor.vstb7.player.ad.contentTimeToAdContentTimePosition
import java.util.concurrent.TimeUnit

/**
 * Placeholder for text fields that are not read from the Ad; here it is used only for adBreakName.
 */
const val TEXT_VALUE_UNKNOWN = "UNDEFINED"

/**
 * Every field comes from the ad's pod info. Example: a maxDuration of 30.9 s becomes 30 by toLong,
 * giving 30000.0 ms. adBreakLeadTime has no IMA source and is set to -1.0.
 */
internal fun Ad.toAdBreakInfo(): AdBreakInfo = AdBreakInfo(
    adBreakName = TEXT_VALUE_UNKNOWN,
    adBreakType = contentTimeToAdContentTimePosition(adPodInfo.timeOffset),
    adBreakPosition = adPodInfo.adPosition,
    adBreakTime = adPodInfo.timeOffset,
    adBreakLeadTime = -1.0,
    adBreakMaxDuration = TimeUnit.SECONDS.toMillis(adPodInfo.maxDuration.toLong())
        .toDouble(),
    adBreakAdsCount = adPodInfo.totalAds,
    adBreakIndex = adPodInfo.podIndex
)

/**
 * Duration and skip offset follow the same seconds-to-milliseconds path as the break's max
 * duration. Example: a duration of 15.7 s gives 15000.0. Lead time and start time are -1.0, and
 * adLive is always false.
 */
internal fun Ad.toAdInfo(): AdInfo = AdInfo(
    adId = adId,
    adPosition = adPodInfo.adPosition,
    adLeadTime = -1.0,
    adMaxDuration = TimeUnit.SECONDS.toMillis(duration.toLong()).toDouble(),
    adStartTime = -1.0,
    adSkippable = isSkippable,
    adSkippableTime = TimeUnit.SECONDS.toMillis(skipTimeOffset.toLong()).toDouble(),
    adLive = false,
    adBreakInfo = toAdBreakInfo(),
    vastProperties = toVASTProperties()
)

/**
 * Maps IMA event types one to one, with some exceptions. CONTENT_PAUSE_REQUESTED shares
 * AD_BREAK_STARTED_EVENT with AD_BREAK_STARTED, so a caller cannot tell those two apart.
 * CONTENT_RESUME_REQUESTED yields AD_BREAK_ENDED_EVENT.
 */
internal fun toAdTrackingEvent(adEvent: AdEvent): AdTrackingEvent {
    val adTrackingEvent: AdTrackingEvent
    when (adEvent.type) {
        AdEventType.LOADED -> {
            adTrackingEvent = AdTrackingEvent.ALL_ADS_LOADED_EVENT
        }

        AdEventType.CUEPOINTS_CHANGED -> {
            adTrackingEvent = AdTrackingEvent.AD_CUEPOINTS_CHANGED_EVENT
        }

        AdEventType.AD_PERIOD_STARTED -> {
            adTrackingEvent = AdTrackingEvent.AD_PERIOD_STARTED_EVENT
        }

        AdEventType.AD_PERIOD_ENDED -> {
            adTrackingEvent = AdTrackingEvent.AD_PERIOD_ENDED_EVENT
        }

        AdEventType.AD_BREAK_FETCH_ERROR -> {
            adTrackingEvent = AdTrackingEvent.AD_BREAK_FETCH_ERROR_EVENT
        }

        AdEventType.AD_BREAK_READY -> {
            adTrackingEvent = AdTrackingEvent.AD_BREAK_READY_EVENT
        }

        AdEventType.AD_BREAK_STARTED -> {
            adTrackingEvent = AdTrackingEvent.AD_BREAK_STARTED_EVENT
        }

        AdEventType.CONTENT_PAUSE_REQUESTED -> {
            adTrackingEvent = AdTrackingEvent.AD_BREAK_STARTED_EVENT
        }

        AdEventType.CONTENT_RESUME_REQUESTED -> {
            adTrackingEvent = AdTrackingEvent.AD_BREAK_ENDED_EVENT
        }

        AdEventType.AD_BUFFERING -> {
            adTrackingEvent = AdTrackingEvent.AD_BUFFERING_EVENT
        }

        AdEventType.STARTED -> {
            adTrackingEvent = AdTrackingEvent.AD_STARTED_EVENT
        }

        AdEventType.COMPLETED -> {
            adTrackingEvent = AdTrackingEvent.AD_ENDED_EVENT
        }

        AdEventType.FIRST_QUARTILE -> {
            adTrackingEvent = AdTrackingEvent.AD_FIRST_QUARTILE_EVENT
        }

        AdEventType.MIDPOINT -> {
            adTrackingEvent = AdTrackingEvent.AD_MIDPOINT_EVENT
        }

        AdEventType.THIRD_QUARTILE -> {
            adTrackingEvent = AdTrackingEvent.AD_THIRD_QUARTILE_EVENT
        }

        AdEventType.PAUSED -> {
            adTrackingEvent = AdTrackingEvent.AD_PAUSED_EVENT
        }

        AdEventType.RESUMED -> {
            adTrackingEvent = AdTrackingEvent.AD_RESUMED_EVENT
        }

        AdEventType.SKIPPED -> {
            adTrackingEvent = AdTrackingEvent.AD_SKIPPED_EVENT
        }

        AdEventType.SKIPPABLE_STATE_CHANGED -> {
            adTrackingEvent = AdTrackingEvent.AD_SKIPPABLE_STATE_CHANGED_EVENT
        }

        AdEventType.CLICKED -> {
            adTrackingEvent = AdTrackingEvent.AD_CLICKED_EVENT
        }

        AdEventType.TAPPED -> {
            adTrackingEvent = AdTrackingEvent.AD_TAPPED_EVENT
        }

        AdEventType.ICON_TAPPED -> {
            adTrackingEvent = AdTrackingEvent.AD_ICON_TAPPED_EVENT
        }

        AdEventType.ICON_FALLBACK_IMAGE_CLOSED -> {
            adTrackingEvent = AdTrackingEvent.AD_ICON_FALLBACK_IMAGE_CLOSED_EVENT
        }

        AdEventType.ALL_ADS_COMPLETED -> {
            adTrackingEvent = AdTrackingEvent.ALL_ADS_COMPLETED_EVENT
        }

        AdEventType.LOG ->
            {
                adTrackingEvent = AdTrackingEvent.AD_AUXILIARY_DATA_EVENT
                // Only the LOG branch copies the event's adData onto the result; no other branch
                // touches data.
                adTrackingEvent.data = adEvent.adData
            }

        else -> {
            // Any IMA type not listed above, including ones added in later SDK releases, falls
            // back to this constant instead of throwing.
            adTrackingEvent = AdTrackingEvent.AD_UNKNOWN_EVENT
        }
    }

    return adTrackingEvent
}

/**
 * Copies the Ad's VAST metadata strings field by field with no conversion; toAdInfo calls it once
 * for each AdInfo it builds.
 */
internal fun Ad.toVASTProperties(): AdVASTProperties = AdVASTProperties(
    adSystem = adSystem,
    adTitle = this.title,
    creativeAdId = creativeAdId,
    creativeId = creativeId,
    description = description,
    advertiserName = advertiserName,
    clickThroughUrl = surveyUrl
)
