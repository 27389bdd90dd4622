package com.ixletor.vstb7.util

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.logging.Logger
import java.util.concurrent.TimeUnit

public const val WEBVTT_HEADER: String = "WEBVTT"
/**
 * Group 1 is the start time and group 2 the end time. Group 3 is an http(s) URL at the start of a
 * following line: \s* may span the newline, and (?m) lets ^ match there.
 */
public const val WEBVTT_EXTENDED_TIME_FORMAT: String = "(?m)^(\\d{2}:\\d{2}:\\d{2}\\.\\d+) +--> +(\\d{2}:\\d{2}:\\d{2}\\.\\d+)\\s*(^https?:\\/\\/.*)"
public const val WEBVTT_TIME_FORMAT: String = "(?m)^(\\d{2}:\\d{2}\\.\\d+) +--> +(\\d{2}:\\d{2}\\.\\d+)\\s*(^https?:\\/\\/.*)"
public const val WEBVTT_EXTENDED_TIME_FORMAT_PATTERN: String = "^(\\d{2}:\\d{2}:\\d{2}\\.\\d+)"
public const val WEBVTT_DOCUMENT_RETRIEVAL_FAILURE: Int = 3585

public val defaultWebVTTLogger: Logger = FoundationFactory.defaultPlatformFactory().loggerWith {
    tag("QP_WEBVTT_UTILS")
    prefixCallSiteInfo(true)
    maxVerboseLevel(Logger.DEFAULT_LOGGER_LEVEL)
}

/**
 * A custom binary search over the time ranges of the thumbnails.
 *
 * In essence, this method determines the most likely "index" of a given ms time (or millis) from all the [LongRange] in
 * a list of elements of type [WebVTTThumbnailMetadata].
 *
 * @param positionMs The position to get the thumbnail URL for.
 * @param thumbnails The list of [WebVTTThumbnailMetadata] to use.
 *
 * @return The index found, or `-1` if [positionMs] lies after the last thumbnail range.
 */
public fun customBinarySearch(
    positionMs: Long,
    thumbnails: List<WebVTTThumbnailMetadata>
): Int {
    // The list must not be empty, because last() throws on an empty list. Returning -1 early means
    // the search below always lands on an index inside the list.
    if (thumbnails.last().thumbnailTimeRange.last < positionMs) {
        return -1
    }
    var left = 0
    var right = thumbnails.size - 1

    // The ranges must be sorted in ascending order, since only each range's last value is
    // compared. The loop finds the first index whose range ends at or after positionMs; right ends
    // one before it.
    while (left <= right) {
        val mid = (left + right).ushr(1)
        val currentRange = thumbnails[mid].thumbnailTimeRange.last
        if (currentRange < positionMs) {
            left = mid + 1
        } else {
            right = mid - 1
        }
    }

    val indexOfNeedle = (right + 1)
    // With ranges 0..999 and 2000..2999, a position of 1500 falls in the gap. The needle is 1,
    // which doesn't contain it, so index 0 (the previous thumbnail) is returned. A position before
    // the first range gives 0.
    return if (indexOfNeedle < thumbnails.size &&
        thumbnails[indexOfNeedle].thumbnailTimeRange.contains(positionMs)
    ) {
        indexOfNeedle
    } else {
        if (right != -1) {
            right
        } else {
            0
        }
    }
}

/**
 * Parses the URL that could be possibly found under the specified [positionMs].
 *
 * @param positionMs The position to get the thumbnail URL for.
 * @param thumbnails The list of [WebVTTThumbnailMetadata] to use.
 */
public fun getThumbnailURL(
    positionMs: Long,
    thumbnails: List<WebVTTThumbnailMetadata>
): String? {
    // The first containing range wins, so at a shared boundary the earlier thumbnail is returned.
    // The result is null when no range contains positionMs.
    val possibleKey = thumbnails.firstOrNull {
        it.thumbnailTimeRange.contains(positionMs)
    }
    return possibleKey?.thumbnailURL
}

/**
 * Checks whether the WebVTT thumbnail file content has extended local time format.
 *
 * @param webVTTThumbnailContent The WebVTT file content.
 *
 * @return A [Boolean].
 */
public fun isISOExtendedLocalTimeFormat(webVTTThumbnailContent: String): Boolean {
    val extendedTimeFormat = WEBVTT_EXTENDED_TIME_FORMAT_PATTERN.toRegex()
    var result = false

    // Every line is read even after a match. The result is true if any line begins with
    // hh:mm:ss.fraction.
    webVTTThumbnailContent.byteInputStream().bufferedReader().forEachLine { line ->
        if (extendedTimeFormat.containsMatchIn(line)) {
            result = true
        }
    }

    return result
}


/**
 * Checks whether the WebVTT file's first line of text contains the WebVTT header.
 *
 * @param webVTTThumbnailContent The WebVTT file's text content.
 *
 * @return `true` if the first line is a valid WebVTT header. Else `false`.
 */
public fun isWebVTTHeaderLine(webVTTThumbnailContent: String): Boolean {
    // Empty content has no first line, so the result is false.
    return webVTTThumbnailContent.byteInputStream().bufferedReader().readLine()?.startsWith(WEBVTT_HEADER) == true
}

/**
 * Rearranges the specified [timeline] to cater for ads.
 *
 * The ranges are laid out one after another starting from `0`, each keeping the length of its original range.
 *
 * @param timeline The list of [WebVTTThumbnailMetadata].
 *
 * @return A new list of [WebVTTThumbnailMetadata].
 */
public fun maybeCompactTimelineWithAds(
    timeline: List<WebVTTThumbnailMetadata>
): List<WebVTTThumbnailMetadata> {
    val compactTimeRanges = arrayListOf<WebVTTThumbnailMetadata>()
    var currentTimeRangeMs: Long = 0L

    for (thumbnailMetaData in timeline) {
        // Each length is last minus first, and the next range starts where the previous one ended.
        // For example, 10000..15000 and 30000..35000 become 0..5000 and 5000..10000, so
        // neighbouring ranges share their boundary value.
        val nextTimeRangeMs: Long = (thumbnailMetaData.thumbnailTimeRange.last - thumbnailMetaData.thumbnailTimeRange.first) + currentTimeRangeMs

        compactTimeRanges.add(
            WebVTTThumbnailMetadata(
                LongRange(currentTimeRangeMs, nextTimeRangeMs),
                thumbnailMetaData.thumbnailURL
            )
        )
        currentTimeRangeMs = nextTimeRangeMs
    }

    return compactTimeRanges
}

/**
 * Converts the time as a [String] in the extended WebVTT time format (`hh:mm:ss.ms`) to milliseconds.
 *
 * @param time The time.
 *
 * @return A [Long] in milliseconds.
 */
public fun parseExtendedTimeStringFormatToMilliseconds(
    time: String
): Long {
    val timings = time.split(":", ".")
    // The digits after the dot are added as a plain count of milliseconds. For example,
    // "01:02:03.500" gives 3600000 + 120000 + 3000 + 500 = 3723500. Fewer than four fields throws
    // IndexOutOfBoundsException, and non-digits throw NumberFormatException.
    return TimeUnit.HOURS.toMillis(timings[0].toLong()) + TimeUnit.MINUTES.toMillis(timings[1].toLong()) +
            TimeUnit.SECONDS.toMillis(timings[2].toLong()) + timings[3].toLong()
}

/**
 * Converts the time as a [String] in the WebVTT time format (`mm:ss.ms`) to milliseconds.
 *
 * @param time The time.
 *
 * @return A [Long] in milliseconds.
 */
public fun parseTimeStringFormatToMilliseconds(
    time: String
): Long {
    val timings = time.split(":", ".")
    return TimeUnit.MINUTES.toMillis(timings[0].toLong()) + TimeUnit.SECONDS.toMillis(timings[1].toLong()) +
            timings[2].toLong()
}
