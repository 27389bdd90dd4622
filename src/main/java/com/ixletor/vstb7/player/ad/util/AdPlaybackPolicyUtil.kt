package com.ixletor.vstb7.player.ad.util

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.http.defaultLogger
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.ad.AdBreakInfo
import com.ixletor.vstb7.player.ad.AdContentTimePosition

/**
 * Every line from this logger is tagged and prefixed with its call site.
 */
val policyLogger: Logger = FoundationFactory.defaultPlatformFactory().loggerWith {
    this.tag("ADS_PLAYBACK_POLICY")
    maxVerboseLevel(Logger.DEFAULT_LOGGER_LEVEL)
    prefixCallSiteInfo(true)
}
/**
 * Returns the duration of the preroll ad break plus the durations of the midroll ad breaks
 * which end before contentPositionMs, zero if contentPositionMs is zero
 */
fun findAdBreakDurationsPriorTo(contentPositionMs: Long,
                                           timeline: List<AdBreakInfo>): Long{
    // Zero returns 0 even when a preroll exists. Any later position includes the whole preroll.
    if (contentPositionMs == 0L) {
        return 0
    }

    var prerollAdDurationMs = 0L
    val prerollAd = findPrerollAdBreak(timeline)
    if (prerollAd != null) {
        prerollAdDurationMs = prerollAd.durationMs
    }

    var midrollAdsListTotalDurationMs = 0L
    // Unlike the playhead variant, this compares content offsets with no ad time added. A break
    // ending exactly at contentPositionMs is not counted, because the comparison is strict.
    val midrollAds = timeline.filter { ad-> ad.contentTimePosition == AdContentTimePosition.MIDROLL }
    midrollAds.forEach {  adBreak->
        if ((adBreak.adBreakStartTimeOffsetMs + adBreak.durationMs) < contentPositionMs) {
            midrollAdsListTotalDurationMs += adBreak.durationMs
        }
    }
    return prerollAdDurationMs + midrollAdsListTotalDurationMs
}

/***
 *  Returns the total duration of the ad breaks played upto the current playhead position
 */
fun findAdBreakDurationsPriorToPlayheadPosition(playheadPositionMs: Long,
                                           timeline: List<AdBreakInfo>): Long{
    if (playheadPositionMs == 0L) {
        return 0
    }

    var prerollAdDurationMs = 0L
    val prerollAd = findPrerollAdBreak(timeline)
    if (prerollAd != null) {
        prerollAdDurationMs = prerollAd.durationMs
    }

    var midrollAdsListTotalDurationMs = 0L
    val midrollAds = timeline.filter { ad-> ad.contentTimePosition == AdContentTimePosition.MIDROLL }

    // Midroll boundaries are compared in stream time, which includes earlier ad time. The preroll
    // is added whole above, so it is not counted again here.
    val adBreaksContentToStreamStartPositionMapping = getAdBreaksContentToStreamStartPositionMapping(timeline)
    midrollAds.forEach { adBreak->
        var startPositionInStream  = adBreaksContentToStreamStartPositionMapping.get(adBreak.adBreakStartTimeOffsetMs)

        // An offset with no entry falls back to the raw content offset, which leaves out the ad
        // time before it.
        if(startPositionInStream == null) {
            startPositionInStream = adBreak.adBreakStartTimeOffsetMs
        }

        // This compares values, so it also logs when the mapped position equals the offset, as for
        // a first midroll with no preroll before it.
        if(startPositionInStream == adBreak.adBreakStartTimeOffsetMs){
            defaultLogger.error { "adBreak.adBreakStartTimeOffsetMs is null at ${adBreak.adBreakStartTimeOffsetMs} " }
        }

        val adBreakEndTimeInStream = startPositionInStream + adBreak.durationMs

        // A break ending exactly at the playhead counts in full. A break holding the playhead
        // counts only the part already played: with a break at stream 70000 lasting 30000 and a
        // playhead at 85000, it adds 15000.
        if (adBreakEndTimeInStream <= playheadPositionMs) {
            midrollAdsListTotalDurationMs += adBreak.durationMs
        }else if(playheadPositionMs >= startPositionInStream && playheadPositionMs <= adBreakEndTimeInStream){
            midrollAdsListTotalDurationMs += (playheadPositionMs - startPositionInStream.toLong())
        }
    }
    return prerollAdDurationMs + midrollAdsListTotalDurationMs
}

fun findAllAdBreaksDuration(timeline: List<AdBreakInfo>): Long{
    // Every break type is included, preroll and postroll as well; an empty timeline gives 0.
    var allAdsDuration: Long = 0
    timeline.forEach {
        allAdsDuration = allAdsDuration + it.durationMs
    }
    return allAdsDuration
}
/**
 * @param absolutePlayheadPositionMs Absolute playhead position starting from zero, Scrub can forward or back, based on this. Ads playback is not considered
 * @param timeline ads that are present in VOD stream
 * @param lookAheadAdBreakStartPositionMs how far after absolutePlayheadPositionMs an ad break may start
 * @return closest midroll ad break starting between absolutePlayheadPositionMs and absolutePlayheadPositionMs + lookAheadAdBreakStartPositionMs,
 *         null if there is none
 */
fun findClosestMidrollAdBreakForPlayhead(absolutePlayheadPositionMs: Long,
                                         timeline: List<AdBreakInfo>,
                                         lookAheadAdBreakStartPositionMs: Long): AdBreakInfo? {

    val midrollAds = timeline.filter { ad-> ad.contentTimePosition == AdContentTimePosition.MIDROLL }

    val adBreaksContentToStreamStartPositionMapping = getAdBreaksContentToStreamStartPositionMapping(timeline)

    midrollAds.forEach { adBreak->

        var adBreakStartPositionInStream = adBreaksContentToStreamStartPositionMapping.get(adBreak.adBreakStartTimeOffsetMs)

        if(adBreakStartPositionInStream == null) {
            adBreakStartPositionInStream = adBreak.adBreakStartTimeOffsetMs
        }
        val adBreakStartPositionInStreamMs = adBreakStartPositionInStream.toLong()

        if(adBreakStartPositionInStreamMs == adBreak.adBreakStartTimeOffsetMs.toLong()){
            defaultLogger.error { "adBreak.adBreakStartTimeOffsetMs is null at ${adBreak.adBreakStartTimeOffsetMs} " }
        }

        // Both ends of the window are inclusive, so a look-ahead of 0 matches only a break
        // starting exactly at the playhead. The result is the first match in timeline order; it is
        // the closest only if the timeline is sorted.
        if(absolutePlayheadPositionMs <= adBreakStartPositionInStreamMs && (adBreakStartPositionInStreamMs <= absolutePlayheadPositionMs + lookAheadAdBreakStartPositionMs)
        ) {
            return adBreak
        }
    }
    return null
}

/**
 * @param absolutePlayheadPositionMs Absolute playhead position starting from zero, Scrub can forward or back, based on this. Ads playback is not considered
 * @param timeline ads that are present in VOD stream
 * @return start position of the first midroll ad break which ends before the absolutePlayheadPositionMs or contains it,
 *         zero if there is none
 */
fun findFirstMidrollAdBreakStartPositionPriorTo(absolutePlayheadPositionMs: Long,
                                                timeline: List<AdBreakInfo>): Double {

    val midrollAds = timeline.filter { ad-> ad.contentTimePosition == AdContentTimePosition.MIDROLL }

    val adBreaksContentToStreamStartPositionMapping = getAdBreaksContentToStreamStartPositionMapping(timeline)

    midrollAds.forEach { adBreak->

        var adBreakStartPositionInStream = adBreaksContentToStreamStartPositionMapping.get(adBreak.adBreakStartTimeOffsetMs)

        if(adBreakStartPositionInStream == null){
            adBreakStartPositionInStream = adBreak.adBreakStartTimeOffsetMs
        }

        if(adBreakStartPositionInStream == adBreak.adBreakStartTimeOffsetMs){
            defaultLogger.error { "adBreak.adBreakStartTimeOffsetMs is null at ${adBreak.adBreakStartTimeOffsetMs} " }
        }

        val adBreakEndPositionInStream = adBreakStartPositionInStream.plus(adBreak.durationMs)

        // the ad break has ended before the playhead, or the playhead is inside it
        if((adBreakEndPositionInStream < absolutePlayheadPositionMs) || (adBreakStartPositionInStream <= absolutePlayheadPositionMs && absolutePlayheadPositionMs < adBreakEndPositionInStream)
        ){
            return adBreakStartPositionInStream
        }
    }
    return 0.0
}

/**
 * @param absolutePlayheadPositionMs Absolute playhead position starting from zero, Scrub can forward or back, based on this. Ads playback is not considered
 * @param watchedMidrollAdBreaks A list of mid roll ad breaks that the observer wants to exclude from this result, usually because they are deemed as already played.
 * @param timeline ads that are present in VOD stream
 * @return last midroll ad break present before the absolutePlayheadPositionMs, it may include current ads also which is already played or playing.
 *         zero if no such ad break exists, or if all ad breaks before the playhead are in watchedMidrollAdBreaks.
 */
fun findLastMidrollAdBreakStartPositionPriorTo(absolutePlayheadPositionMs: Long,
                                               timeline: List<AdBreakInfo>,
                                               watchedMidrollAdBreaks: List<AdBreakInfo>): Double {

    val midrollAds = timeline.filter { ad-> ad.contentTimePosition == AdContentTimePosition.MIDROLL }
    val adBreaksContentToStreamStartPositionMapping = getAdBreaksContentToStreamStartPositionMapping(timeline)
    // Positions are kept in timeline order and only the last one is read.
    val matchList = arrayListOf<Double>()

    midrollAds.forEach { adBreak->
        val matchedAdInWatchedList = watchedMidrollAdBreaks.find { it.adBreakStartTimeOffsetMs == adBreak.adBreakStartTimeOffsetMs }

        if(matchedAdInWatchedList==null) {
            var adBreakStartPositionInStream = adBreaksContentToStreamStartPositionMapping.get(adBreak.adBreakStartTimeOffsetMs)
            if(adBreakStartPositionInStream == null){
                adBreakStartPositionInStream = adBreak.adBreakStartTimeOffsetMs
            }

            if(adBreakStartPositionInStream == adBreak.adBreakStartTimeOffsetMs){
                defaultLogger.error { "adBreak.adBreakStartTimeOffsetMs is null at ${adBreak.adBreakStartTimeOffsetMs} " }
            }

            val adBreakEndPositionInStream = adBreakStartPositionInStream.plus(adBreak.durationMs)

            // All matching breaks are collected and the last one added is returned. It is the
            // latest start only when the timeline is sorted.
            if(adBreakEndPositionInStream < absolutePlayheadPositionMs || (adBreakStartPositionInStream <= absolutePlayheadPositionMs && absolutePlayheadPositionMs < adBreakEndPositionInStream)){
                // if there are multiple ad breaks at the current/near playhead position, the last one which is not watched is returned
                matchList.add(adBreakStartPositionInStream)
            }
        }
    }

    // 0.0 also covers the case where every break before the playhead has been watched.
    return if (matchList.isNotEmpty()) {
        matchList.last()
    } else {
        0.0
    }
}

/**
 * @param absolutePlayheadPositionMs Absolute playhead position starting from zero, Scrub can forward or back, based on this. Ads playback is not considered
 * @param timeline ads that are present in VOD stream
 * @return A list containing the end positions of any mid-roll ad breaks that come on or after {@code absolutePlayheadPositionMs}.
 */
fun findMidrollAdBreakEndPositionsAfter(absolutePlayheadPositionMs: Long,
                                               timeline: List<AdBreakInfo>,
                                               midrollAdBreaks: List<AdBreakInfo>,
                                               skipFirst: Boolean = false,
                                               skipLast: Boolean = false): List<Double> {

    // skipFirst takes precedence, so when both flags are set only the first break is dropped. The
    // flags act on the midrollAdBreaks list as given; they do not depend on the timeline.
    val midrollAdBreaksToConsider = if (skipFirst) {
        midrollAdBreaks.filterIndexed({index, value -> index > 0 })
    } else if (skipLast) {
        midrollAdBreaks.filterIndexed({index, value -> index < midrollAdBreaks.lastIndex })
    } else {
        midrollAdBreaks
    }

    if (midrollAdBreaksToConsider.isEmpty()) {
        return emptyList<Double>()
    }

    // The timeline is used only to place breaks in stream time. midrollAdBreaks is not filtered by
    // type here.
    val adBreaksContentToStreamStartPositionMapping = getAdBreaksContentToStreamStartPositionMapping(timeline)

    val matchList = arrayListOf<Double>()

    midrollAdBreaksToConsider.forEach { adBreak->

        var adBreakStartPositionInStream = adBreaksContentToStreamStartPositionMapping.get(adBreak.adBreakStartTimeOffsetMs)

        if(adBreakStartPositionInStream == null){
            adBreakStartPositionInStream = adBreak.adBreakStartTimeOffsetMs
        }

        if(adBreakStartPositionInStream == adBreak.adBreakStartTimeOffsetMs){
            defaultLogger.error { "adBreak.adBreakStartTimeOffsetMs is null at ${adBreak.adBreakStartTimeOffsetMs} " }
        }

        // A break starting exactly at the playhead is included. The value added is its stream end:
        // start plus duration.
        if(absolutePlayheadPositionMs <= adBreakStartPositionInStream) {
            matchList.add(adBreakStartPositionInStream + adBreak.durationMs)
        }
    }

    return matchList
}

/**
 * @param absolutePlayheadPositionMs Absolute playhead position starting from zero, Scrub can forward or back, based on this. Ads playback is not considered
 * @param timeline ads that are present in VOD stream
 * @return midroll ad break end  present before the absolutePlayheadPositionMs only if we are in  break, else zero
 */
fun findMidrollAdBreakEndPriorToIfInAdBreak(absolutePlayheadPositionMs: Long,
                                            timeline: List<AdBreakInfo>): Long {

    val midrollAds = timeline.filter { ad-> ad.contentTimePosition == AdContentTimePosition.MIDROLL }

    val adBreaksContentToStreamStartPositionMapping = getAdBreaksContentToStreamStartPositionMapping(timeline)

    midrollAds.forEach { adBreak->

        var adBreakStartPositionInStream = adBreaksContentToStreamStartPositionMapping.get(adBreak.adBreakStartTimeOffsetMs)

        if(adBreakStartPositionInStream == null){
            adBreakStartPositionInStream = adBreak.adBreakStartTimeOffsetMs
        }

        if(adBreakStartPositionInStream == adBreak.adBreakStartTimeOffsetMs){
            defaultLogger.error { "adBreak.adBreakStartTimeOffsetMs is null at ${adBreak.adBreakStartTimeOffsetMs} " }
        }

        val adBreakEndPositionInStream = adBreakStartPositionInStream.plus(adBreak.durationMs)

        // The interval is half-open, so a playhead exactly at a break's end is outside it and 0 is
        // returned.
        if(adBreakStartPositionInStream <= absolutePlayheadPositionMs && absolutePlayheadPositionMs < adBreakEndPositionInStream) {
            return adBreakEndPositionInStream.toLong()
        }
    }
    return 0
}

/**
 * @param absolutePlayheadPositionMs Absolute playhead position starting from zero, Scrub can forward or back, based on this. Ads playback is not considered
 * @param timeline ads that are present in VOD stream
 * @param watchedMidrollAdBreaks A list of mid roll ad breaks that are excluded from this result
 * @return start positions of the midroll ad breaks which start on or before the absolutePlayheadPositionMs
 */
fun findMidrollAdBreakStartPositionsPriorTo(absolutePlayheadPositionMs: Long,
                                            timeline: List<AdBreakInfo>,
                                            watchedMidrollAdBreaks: List<AdBreakInfo> = emptyList()): List<Double> {

    val midrollAds = timeline.filter { ad-> ad.contentTimePosition == AdContentTimePosition.MIDROLL }
    val adBreaksContentToStreamStartPositionMapping = getAdBreaksContentToStreamStartPositionMapping(timeline)
    val matchList = arrayListOf<Double>()

    midrollAds.forEach { adBreak->
        val matchedAdInWatchedList = watchedMidrollAdBreaks.find { it.adBreakStartTimeOffsetMs == adBreak.adBreakStartTimeOffsetMs }

        if(matchedAdInWatchedList==null) {
            var adBreakStartPositionInStream = adBreaksContentToStreamStartPositionMapping.get(adBreak.adBreakStartTimeOffsetMs)
            if(adBreakStartPositionInStream == null){
                adBreakStartPositionInStream = adBreak.adBreakStartTimeOffsetMs
            }

            if(adBreakStartPositionInStream == adBreak.adBreakStartTimeOffsetMs){
                defaultLogger.error { "adBreak.adBreakStartTimeOffsetMs is null at ${adBreak.adBreakStartTimeOffsetMs} " }
            }

            if(adBreakStartPositionInStream <= absolutePlayheadPositionMs) {
                matchList.add(adBreakStartPositionInStream)
            }
        }
    }

    return matchList
}

/**
 * @param absolutePlayheadPositionMs Absolute playhead position starting from zero, Scrub can forward or back, based on this. Ads playback is not considered
 * @param timeline ads that are present in VOD stream
 * @return start of the midroll ad break the playhead is in, else start of the last midroll ad break which ends before the playhead, else zero
 */
fun findMidrollAdBreakStartPriorTo(absolutePlayheadPositionMs: Long,
                                   timeline: List<AdBreakInfo>): Long {

    val midrollAds = timeline.filter { ad-> ad.contentTimePosition == AdContentTimePosition.MIDROLL }

    val adBreaksContentToStreamStartPositionMapping = getAdBreaksContentToStreamStartPositionMapping(timeline)

    var adBreakStartPriorToPlayheadMs = 0L

    midrollAds.forEach { adBreak->

        var adBreakStartPositionInStream = adBreaksContentToStreamStartPositionMapping.get(adBreak.adBreakStartTimeOffsetMs)

        if(adBreakStartPositionInStream == null){
            adBreakStartPositionInStream = adBreak.adBreakStartTimeOffsetMs
        }

        if(adBreakStartPositionInStream == adBreak.adBreakStartTimeOffsetMs){
            defaultLogger.error { "adBreak.adBreakStartTimeOffsetMs is null at ${adBreak.adBreakStartTimeOffsetMs} " }
        }

        val adBreakEndPositionInStream = adBreakStartPositionInStream.plus(adBreak.durationMs)

        // A break holding the playhead returns at once. Otherwise the start of the last ended
        // break in timeline order is kept.
        if(adBreakStartPositionInStream <= absolutePlayheadPositionMs && absolutePlayheadPositionMs < adBreakEndPositionInStream) {
            return adBreakStartPositionInStream.toLong()
        }

        // Strict comparison: a break ending exactly at the playhead is neither held nor counted as
        // ended, so it is skipped.
        if(adBreakEndPositionInStream < absolutePlayheadPositionMs) {
            adBreakStartPriorToPlayheadMs = adBreakStartPositionInStream.toLong()
        }
    }
    return adBreakStartPriorToPlayheadMs
}

/**
 * @param absolutePlayheadInitialPositionMs Absolute playhead initial position starting from zero, When scrub can forward or back, based on this. Ads playback is not considered
 * @param absolutePlayheadTargetPositionMs Absolute playhead target position starting from zero, When scrub can forward or back. Ads playback is not considered
 * @param timeline ads that are present in VOD stream
 * @return All midroll ads in order between absolutePlayheadInitialPositionMs & absolutePlayheadTargetPositionMs
 */
fun findMidrollAdBreaksAfter(absolutePlayheadInitialPositionMs: Long,
                             absolutePlayheadTargetPositionMs: Long,
                             timeline: List<AdBreakInfo>): List<AdBreakInfo> {

    val midrollAdBreaks = timeline.filter { ad-> ad.contentTimePosition == AdContentTimePosition.MIDROLL }

    val adBreaksContentToStreamStartPositionMapping = getAdBreaksContentToStreamStartPositionMapping(timeline)

    val matchedMidrollAds = arrayListOf<AdBreakInfo>()

    midrollAdBreaks.forEach { adBreak->

        var adBreakStartPositionInStream = adBreaksContentToStreamStartPositionMapping.get(adBreak.adBreakStartTimeOffsetMs)

        if(adBreakStartPositionInStream == null){
            adBreakStartPositionInStream = adBreak.adBreakStartTimeOffsetMs
        }

        if(adBreakStartPositionInStream == adBreak.adBreakStartTimeOffsetMs){
            defaultLogger.error { "adBreak.adBreakStartTimeOffsetMs is null at ${adBreak.adBreakStartTimeOffsetMs} " }
        }

        val adBreakEndPositionInStream = adBreakStartPositionInStream.plus(adBreak.durationMs)

        // A break is kept when it starts before the initial position and either holds the target
        // or starts after it. With initial 200000 and target 50000, breaks starting from 50000 up
        // to just under 200000 match, plus one that holds 50000. When the target is at or past the
        // initial position, only a break holding the target and starting before the initial
        // position can match.
        if(((adBreakStartPositionInStream <= absolutePlayheadTargetPositionMs && absolutePlayheadTargetPositionMs < adBreakEndPositionInStream) || adBreakStartPositionInStream > absolutePlayheadTargetPositionMs)
                && adBreakStartPositionInStream < absolutePlayheadInitialPositionMs){
            // if there are multiple ad breaks between absolutePlayheadInitialPositionMs and absolutePlayheadTargetPositionMs, we need to include all the ad breaks in this returned list
            matchedMidrollAds.add(adBreak)
        }

    }

    return matchedMidrollAds
}

/**
 * @param timeline ads that are present in VOD stream
 * @return the preroll ad break, null if not found
 */
fun findPrerollAdBreak(timeline: List<AdBreakInfo>): AdBreakInfo? {
    // Only the first preroll is returned; any other preroll is ignored.
    timeline.forEach {  adBreak->
        if (adBreak.contentTimePosition == AdContentTimePosition.PREROLL) {
            return adBreak
        }
    }
    return null
}

/**
 * @param timeline ads that are present in VOD stream
 * @return ad break start offsets mapped to their start positions in the stream, which include the durations of the ad breaks before them
 */
fun getAdBreaksContentToStreamStartPositionMapping(timeline: List<AdBreakInfo>): Map<Double, Double> {
    // Keys are content offsets and values are stream positions: each offset plus the durations of
    // every break listed before it. With a 10000 ms preroll at 0, a 30000 ms midroll at 60000 and
    // a 20000 ms midroll at 120000, the map is {0: 0, 60000: 70000, 120000: 160000}. The running
    // total only holds if the timeline is ordered by position; a duplicate offset keeps the later
    // value.
    val mapping = linkedMapOf<Double, Double>()
    var adBreaksDurationMs = 0.0
    timeline.forEach { adBreak->
        when (adBreak.contentTimePosition) {
            AdContentTimePosition.PREROLL -> {
                mapping[adBreak.adBreakStartTimeOffsetMs] = adBreak.adBreakStartTimeOffsetMs
                // The total is assigned here, not added to, so a preroll listed after midrolls
                // drops their durations from the positions that follow.
                adBreaksDurationMs = adBreak.durationMs.toDouble()
            }
            // Postrolls also add to the running total, so a break listed after a postroll is
            // shifted by its duration.
            AdContentTimePosition.MIDROLL, AdContentTimePosition.POSTROLL -> {
                mapping[adBreak.adBreakStartTimeOffsetMs] = adBreak.adBreakStartTimeOffsetMs + adBreaksDurationMs
                adBreaksDurationMs += adBreak.durationMs
            }
            else -> {}
        }
    }
    return mapping
}

/**
 * @param timeline ads that are present in VOD stream
 * @return ad break start positions in the stream mapped to their start offsets
 */
fun getAdBreaksStartPositionMapping(timeline: List<AdBreakInfo>): Map<Double, Double> {
    // Inverse of getAdBreaksContentToStreamStartPositionMapping, with stream positions as keys.
    // With the same timeline it gives {0: 0, 70000: 60000, 160000: 120000}. The preroll key is its
    // own offset, not shifted.
    val mapping = linkedMapOf<Double, Double>()
    var adBreaksDurationMs = 0.0
    timeline.forEach { adBreak->
        when (adBreak.contentTimePosition) {
            AdContentTimePosition.PREROLL -> {
                mapping[adBreak.adBreakStartTimeOffsetMs] = adBreak.adBreakStartTimeOffsetMs
                adBreaksDurationMs = adBreak.durationMs.toDouble()
            }
            AdContentTimePosition.MIDROLL, AdContentTimePosition.POSTROLL -> {
                mapping[adBreak.adBreakStartTimeOffsetMs + adBreaksDurationMs] = adBreak.adBreakStartTimeOffsetMs
                adBreaksDurationMs += adBreak.durationMs
            }
            else -> {}
        }
    }
    return mapping
}

fun hasPrerollAdBreak(timeline: List<AdBreakInfo>): Boolean {
    return findPrerollAdBreak(timeline) != null
}

/**
 * @param absolutePlayheadPositionMs: Current playhead position starting from zero, Scrub can forward or back, based on this. Ads playback is not considered
 * @param timeline : List of ads [AdBreakInfo]
 *
 * @return true/false (Miroll ad break  or not at playplayheadPosition)
 */

fun isInAdBreak(absolutePlayheadPositionMs: Long, timeline: List<AdBreakInfo>) : Boolean {

    val midrollAds = timeline.filter { ad-> ad.contentTimePosition == AdContentTimePosition.MIDROLL }

    var isInAdBreak = false
    val adBreaksContentToStreamStartPositionMapping = getAdBreaksContentToStreamStartPositionMapping(timeline)

    midrollAds.forEach { adBreak->
        var adBreakStartPositionInStream = adBreaksContentToStreamStartPositionMapping.get(adBreak.adBreakStartTimeOffsetMs)

        if(adBreakStartPositionInStream == null){
            adBreakStartPositionInStream = adBreak.adBreakStartTimeOffsetMs
        }

        if(adBreakStartPositionInStream == adBreak.adBreakStartTimeOffsetMs){
            defaultLogger.error { "adBreak.adBreakStartTimeOffsetMs is null at ${adBreak.adBreakStartTimeOffsetMs} " }
        }

        val adBreakEndPositionInStream = adBreakStartPositionInStream.plus(adBreak.durationMs)

        //If playhead position is between start and end position of an adBreak then  isInAdBreak = true
        // And also we are in mid roll
        if((adBreakStartPositionInStream <= absolutePlayheadPositionMs && absolutePlayheadPositionMs < adBreakEndPositionInStream)) {
            isInAdBreak = true
            return isInAdBreak
        }
    }
    return isInAdBreak
}

/***
 * @param currentPlayheadPositionMs current playhead position
 * @param absolutePlayheadPositionMs Absolute playhead position starting from zero, user can scrub ahead or back, or could click on play with nothing watched before,
 * based on this. Ads playback is not considered
 * @param timeline list of ads that are present in VOD stream
 * @param watchedMidrollAdBreaks A list of mid roll ad breaks that the observer wants to exclude from this result, usually because they are deemed as already played.
 *  @return start position of the first not watched ad break which ends between currentPlayheadPositionMs and absolutePlayheadPositionMs
 *          or contains absolutePlayheadPositionMs, else 0.
 */
fun findFirstMidrollAdBreakStartPositionPriorTo(currentPlayheadPositionMs : Long,
                                                absolutePlayheadPositionMs: Long,
                                                timeline: List<AdBreakInfo>,
                                                watchedMidrollAdBreaks: List<AdBreakInfo>): Double {

    val midrollAds = timeline.filter { ad-> ad.contentTimePosition == AdContentTimePosition.MIDROLL }
    val adBreaksContentToStreamStartPositionMapping = getAdBreaksContentToStreamStartPositionMapping(timeline)
    val matchList = arrayListOf<Double>()

    midrollAds.forEach { adBreak->
        val matchedAdInWatchedList = watchedMidrollAdBreaks.find { it.adBreakStartTimeOffsetMs == adBreak.adBreakStartTimeOffsetMs }

        if(matchedAdInWatchedList == null) {
            var adBreakStartPositionInStream = adBreaksContentToStreamStartPositionMapping.get(adBreak.adBreakStartTimeOffsetMs)
            if(adBreakStartPositionInStream == null){
                adBreakStartPositionInStream = adBreak.adBreakStartTimeOffsetMs
            }

            if(adBreakStartPositionInStream == adBreak.adBreakStartTimeOffsetMs){
                defaultLogger.error { "adBreak.adBreakStartTimeOffsetMs is null at ${adBreak.adBreakStartTimeOffsetMs} " }
            }

            val adBreakEndPositionInStream = adBreakStartPositionInStream.plus(adBreak.durationMs)

            // A break matches if its end lies strictly between the two positions, or if it holds
            // absolutePlayheadPositionMs. The first match in timeline order is returned.
            if( ((adBreakEndPositionInStream > currentPlayheadPositionMs && adBreakEndPositionInStream < absolutePlayheadPositionMs) || (adBreakStartPositionInStream <= absolutePlayheadPositionMs && absolutePlayheadPositionMs < adBreakEndPositionInStream))){
                matchList.add(adBreakStartPositionInStream)
            }
        }

    }
    return if(matchList.isNotEmpty()) {
        matchList.first()
    } else {
        0.0
    }
}
