/*
 * Supports analytics by turning ad break info into a generic map through a JSON round trip,
 * pulling a numeric code out of an error string, and making random identifiers.
 */
package com.ixletor.vstb7.analytics.util

import androidx.media3.common.util.UnstableApi
import com.ixletor.vstb7.analytics.config.analyticsLogger
import com.ixletor.vstb7.analytics.provider.conviva.internal.ConvivaSessionManager
import com.ixletor.vstb7.player.ad.AdBreakInfo
import com.squareup.moshi.Types
import java.lang.reflect.ParameterizedType
import java.util.UUID

@UnstableApi
internal fun adBreakInfoToMap(adBreakInfo: AdBreakInfo?): Map<String, Any>? {
    return when (adBreakInfo) {
        // A null ad break gives an empty map, not null.
        null -> emptyMap()
        else -> {
            ConvivaSessionManager.let {
                val stringAd = it.moshi.adapter(AdBreakInfo::class.java).toJson(adBreakInfo)
                val adType: ParameterizedType = Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java);
                // The JSON is parsed back as a string-keyed map; this return leaves the whole
                // function, and yields null if parsing gives null.
                return it.moshi.adapter<Map<String, Any>>(adType).fromJson(stringAd)
            }
        }
    }
}

/**
 * Will extract `code` from internal error string.
 * Example input = {"code":1,"category":0,"message":"PlaybackException.TimeOut","systemInfo":"","hint":"The player times out"} -> return 1
 */
fun extractInternalErrorCode(errorString: String?): String {
    return if (errorString.isNullOrEmpty()) {
        ""
    } else {
        try {
            // Takes the first "code" followed by digits, so {"code":1,...} gives "1", while a
            // quoted or negative code does not match and gives "".
            val code = Regex("\"code\":(\\d+)").find(errorString)?.groupValues?.get(1)?.trim()
            code ?: ""
        } catch (ex: Exception) {
            analyticsLogger.trace { "Exception while extractInternalErrorCode: $ex" }
            ""
        }
    }
}

fun generateUUID(): String {
    // A random version 4 UUID in its standard text form.
    return UUID.randomUUID().toString()
}
