/*
 * Converts IMA SDK values into the player's own ad models. An Ad becomes AdInfo with nested
 * AdBreakInfo and AdVASTProperties, AdEvent types become AdTrackingEvent values, and int codes and
 * MediaType become IMA and Media3 enums. toAdInfo builds on toAdBreakInfo and toVASTProperties,
 * and each time value taken from IMA is treated as seconds and passed through
 * secondsToMilliseconds. Each mapping falls back to a default for unknown input rather than
 * failing.
 */
package com.ixletor.vstb7.player.ima.internal.util

import androidx.media3.common.AdOverlayInfo

import com.google.ads.interactivemedia.v3.api.Ad
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.FriendlyObstructionPurpose
import com.google.ads.interactivemedia.v3.api.StreamRequest
import com.ixletor.vstb7.player.ad.AdBreakInfo
import com.ixletor.vstb7.player.ad.AdInfo
import com.ixletor.vstb7.player.ad.AdOverlayUIScope
import com.ixletor.vstb7.player.ad.AdTrackingEvent
import com.ixletor.vstb7.player.ad.AdVASTProperties
import com.ixletor.vstb7.player.ad.contentTimeToAdContentTimePosition
import com.ixletor.vstb7.player.model.MediaType

import java.util.concurrent.TimeUnit

/**
 * streamPositionMs and adIndexInPod are fixed at -1.0 and not taken from the Ad. isRewindAllowed
 * comes from isSkippable, and minRewindPosition is skipTimeOffset in milliseconds, so an ad
 * skippable after 5 s gives 5000.0.
 */
internal fun Ad.toAdInfo(): AdInfo {
    return AdInfo(
        adId = this.adId,
        adPosition = this.adPodInfo.adPosition,
        streamPositionMs = -1.0,
        durationMs = this.duration.secondsToMilliseconds(),
        adIndexInPod = -1.0,
        isRewindAllowed = this.isSkippable,
        minRewindPosition = this.skipTimeOffset.secondsToMilliseconds(),
        false,
        adBreakInfo = this.toAdBreakInfo(),
        adVASTProperties = this.toVASTProperties()
    )
}

/**
 * Copies the Ad's descriptive fields straight into AdVASTProperties with no conversion or
 * defaults.
 */
internal fun Ad.toVASTProperties(): AdVASTProperties {
    return AdVASTProperties(
        adSystem = this.adSystem,

        /**
         * Uses the title as the ID
         */
        adId = this.title,
        creativeId = this.creativeAdId,
        creativeName = this.creativeId,
        summary = this.description,
        adServer = this.advertiserName,
        surveyUrl = this.surveyUrl
    )
}

/**
 * positionMs is the pod's time offset in milliseconds, so a pod at 30 s gives 30000.0. timeOffset
 * holds the same offset passed through contentTimeToAdContentTimePosition. breakId is always the
 * literal UNDEFINED, indexToRestoreFrom is always -1.0, and totalDurationMs comes from the pod's
 * maxDuration.
 */
internal fun Ad.toAdBreakInfo(): AdBreakInfo {
    return AdBreakInfo(
        breakId = "UNDEFINED",
        timeOffset = this.adPodInfo.timeOffset.contentTimeToAdContentTimePosition(),
        position = this.adPodInfo.adPosition,
        positionMs = this.adPodInfo.timeOffset.secondsToMilliseconds(),
        indexToRestoreFrom = -1.0,
        totalDurationMs = this.adPodInfo.maxDuration.secondsToMilliseconds(),
        totalPositions = this.adPodInfo.totalAds,
        podIndex = this.adPodInfo.podIndex
    )
}

/**
 * TimeUnit.SECONDS.toMillis(1) is 1000, so 2.5 becomes 2500.0; fractions are kept because the
 * result stays Double.
 */
internal fun Double.secondsToMilliseconds(): Double {
    // Convert seconds to milliseconds
    return this * TimeUnit.SECONDS.toMillis(1)
}

/**
 * Maps int codes 1 to 4 onto the IMA obstruction purposes. Code 3, and any other value including
 * 0, gives OTHER.
 */
internal fun toFriendlyObstructionPurpose(purpose: Int): FriendlyObstructionPurpose {
    return when (purpose) {
        1 -> FriendlyObstructionPurpose.VIDEO_CONTROLS
        2 -> FriendlyObstructionPurpose.CLOSE_AD
        3 -> FriendlyObstructionPurpose.OTHER
        4 -> FriendlyObstructionPurpose.NOT_VISIBLE
        else -> FriendlyObstructionPurpose.OTHER
    }
}

/**
 * Only HLS maps to HLS; every other MediaType requests a DASH stream, not just DASH itself.
 */
fun MediaType.toStreamFormat(): StreamRequest.StreamFormat {
    return when (this) {
        MediaType.HLS -> StreamRequest.StreamFormat.HLS
        MediaType.DASH -> StreamRequest.StreamFormat.DASH
        else -> StreamRequest.StreamFormat.DASH
    }
}

/**
 * Maps uiScope codes onto Media3 overlay purposes: 0 is controls, 1 is close-ad, 2 is other and 3
 * is not-visible, and unknown codes give PURPOSE_OTHER. This numbering starts at 0, while
 * toFriendlyObstructionPurpose starts at 1, so the same int means a different purpose in the two
 * functions.
 */
internal fun AdOverlayUIScope.toExoAdOverlayInfo(): AdOverlayInfo {
    return when (this.uiScope) {
        0 -> {
            AdOverlayInfo.Builder(this.view, AdOverlayInfo.PURPOSE_CONTROLS).build()
        }

        3 -> {
            AdOverlayInfo.Builder(this.view, AdOverlayInfo.PURPOSE_NOT_VISIBLE).build()
        }

        1 -> {
            AdOverlayInfo.Builder(this.view, AdOverlayInfo.PURPOSE_CLOSE_AD).build()
        }

        2 -> {
            AdOverlayInfo.Builder(this.view, AdOverlayInfo.PURPOSE_OTHER).build()
        }

        else -> {
            AdOverlayInfo.Builder(this.view, AdOverlayInfo.PURPOSE_OTHER).build()
        }
    }
}

/**
 * Several IMA types collapse into one value. Both AD_BREAK_STARTED and CONTENT_PAUSE_REQUESTED
 * give AD_BREAK_STARTED_EVENT, CONTENT_RESUME_REQUESTED gives AD_BREAK_ENDED_EVENT, and LOADED
 * gives ALL_ADS_LOADED_EVENT. Types not listed give AD_UNKNOWN_EVENT.
 */
internal fun toAdTrackingEvent(adEvent: AdEvent): AdTrackingEvent {
    return when (adEvent.type) {
        AdEvent.AdEventType.STARTED -> AdTrackingEvent.AD_STARTED_EVENT
        AdEvent.AdEventType.COMPLETED -> AdTrackingEvent.AD_ENDED_EVENT
        AdEvent.AdEventType.FIRST_QUARTILE -> AdTrackingEvent.AD_FIRST_QUARTILE_EVENT
        AdEvent.AdEventType.MIDPOINT -> AdTrackingEvent.AD_MIDPOINT_EVENT
        AdEvent.AdEventType.THIRD_QUARTILE -> AdTrackingEvent.AD_THIRD_QUARTILE_EVENT
        AdEvent.AdEventType.PAUSED -> AdTrackingEvent.AD_PAUSED_EVENT
        AdEvent.AdEventType.RESUMED -> AdTrackingEvent.AD_RESUMED_EVENT
        AdEvent.AdEventType.SKIPPED -> AdTrackingEvent.AD_SKIPPED_EVENT
        AdEvent.AdEventType.SKIPPABLE_STATE_CHANGED -> AdTrackingEvent.AD_SKIPPABLE_STATE_CHANGED_EVENT
        AdEvent.AdEventType.CLICKED -> AdTrackingEvent.AD_CLICKED_EVENT
        AdEvent.AdEventType.TAPPED -> AdTrackingEvent.AD_TAPPED_EVENT
        AdEvent.AdEventType.ICON_TAPPED -> AdTrackingEvent.AD_ICON_TAPPED_EVENT
        AdEvent.AdEventType.ICON_FALLBACK_IMAGE_CLOSED -> AdTrackingEvent.AD_ICON_FALLBACK_IMAGE_CLOSED_EVENT
        AdEvent.AdEventType.LOADED -> AdTrackingEvent.ALL_ADS_LOADED_EVENT
        AdEvent.AdEventType.CUEPOINTS_CHANGED -> AdTrackingEvent.AD_CUEPOINTS_CHANGED_EVENT
        AdEvent.AdEventType.AD_PERIOD_STARTED -> AdTrackingEvent.AD_PERIOD_STARTED_EVENT
        AdEvent.AdEventType.AD_PERIOD_ENDED -> AdTrackingEvent.AD_PERIOD_ENDED_EVENT
        AdEvent.AdEventType.AD_BREAK_FETCH_ERROR -> AdTrackingEvent.AD_BREAK_FETCH_ERROR_EVENT
        AdEvent.AdEventType.AD_BREAK_READY -> AdTrackingEvent.AD_BREAK_READY_EVENT
        AdEvent.AdEventType.AD_BREAK_STARTED -> AdTrackingEvent.AD_BREAK_STARTED_EVENT
        AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED -> AdTrackingEvent.AD_BREAK_STARTED_EVENT
        AdEvent.AdEventType.CONTENT_RESUME_REQUESTED -> AdTrackingEvent.AD_BREAK_ENDED_EVENT
        AdEvent.AdEventType.AD_BUFFERING -> AdTrackingEvent.AD_BUFFERING_EVENT
        AdEvent.AdEventType.ALL_ADS_COMPLETED -> AdTrackingEvent.ALL_ADS_COMPLETED_EVENT
        // Only the LOG branch attaches data: setData stores the event's adData on the returned
        // value before it is returned.
        AdEvent.AdEventType.LOG -> AdTrackingEvent.AD_AUXILIARY_DATA_EVENT.apply {
            this.setData(adEvent.adData)
        }

        else -> AdTrackingEvent.AD_UNKNOWN_EVENT
    }
}
