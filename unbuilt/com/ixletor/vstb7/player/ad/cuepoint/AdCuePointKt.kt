/*
 * Converts an AdCuePoint into AdBreakInfo and AdInfo, classifying the break by its start offset
 * and filling fields the cue point lacks with TEXT_VALUE_UNKNOWN or fixed 1 and -1 values.
 */
@file:JvmName("AdCuePointKt")

package com.ixletor.vstb7.player.ad.cuepoint

import com.ixletor.vstb7.player.ad.AdBreakInfo
import com.ixletor.vstb7.player.ad.AdContentTimePosition
import com.ixletor.vstb7.player.ad.AdInfo

const val TEXT_VALUE_UNKNOWN = "UNDEFINED"

internal fun AdCuePoint.startTimeOffsetToAdBreakContentTimePosition(): AdContentTimePosition {
    // Exact double match: 0.0 gives PREROLL, -1.0 gives POSTROLL, and any other value, such as
    // 15000.0, gives MIDROLL.
    return when (startTimeOffsetMs) {
        0.0 -> AdContentTimePosition.PREROLL
        -1.0 -> AdContentTimePosition.POSTROLL
        else -> AdContentTimePosition.MIDROLL
    }
}

internal fun AdCuePoint.toAdBreakInfo(): AdBreakInfo {
    return AdBreakInfo(
        adBreakId = TEXT_VALUE_UNKNOWN,
        adContentTimePosition = startTimeOffsetToAdBreakContentTimePosition(),
        adBreakStartTimeIndexMs = 1,
        adBreakStartTimeOffsetMs = startTimeOffsetMs,
        adBreakDurationMs = -1.0,
        adBreakDurationIndexMs = durationMs,
        adBreakPositionIndex = 1,
        adBreakNumPositionsInSession = defaultAdBreakIndex()
    )
}

/**
 * Same offset tests as above, so a 0.0 pre-roll yields 0, a -1.0 post-roll -1 and every mid-roll
 * 1.
 */
internal fun AdCuePoint.defaultAdBreakIndex(): Int {
    return when (startTimeOffsetMs) {
        0.0 -> 0
        -1.0 -> -1
        else -> 1
    }
}

/**
 * Unlike the overload above, the caller supplies the position and the index, so no offset check is
 * made.
 */
internal fun AdCuePoint.toAdBreakInfo(timePosition: AdContentTimePosition, adBreakIndex: Int): AdBreakInfo {
    return AdBreakInfo(
        adBreakId = TEXT_VALUE_UNKNOWN,
        adContentTimePosition = timePosition,
        adBreakStartTimeIndexMs = 1,
        adBreakStartTimeOffsetMs = startTimeOffsetMs,
        adBreakDurationMs = -1.0,
        adBreakDurationIndexMs = durationMs,
        adBreakPositionIndex = 1,
        adBreakNumPositionsInSession = adBreakIndex
    )
}

/**
 * A null id or isSkippable becomes TEXT_VALUE_UNKNOWN or false; the start offset and duration come
 * from adBreakInfo, not the cue point.
 */
internal fun AdCuePoint.toAdInfo(adBreakInfo: AdBreakInfo): AdInfo {
    return AdInfo(
        adId = id ?: TEXT_VALUE_UNKNOWN,
        adStartTimeIndexMs = 1,
        adStartTimeOffsetMs = adBreakInfo.adBreakStartTimeOffsetMs,
        adDurationMs = adBreakInfo.durationMs,
        adDurationIndexMs = -1.0,
        adSkippable = isSkippable ?: false,
        adSkipOffsetMs = skipOffsetMs,
        adBreak = adBreakInfo,
    )
}
