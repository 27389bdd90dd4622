/*
 * Converts between media3 ExoPlayer types and the player's own models, and checks the device for
 * codec, DRM and network facts. The track helpers turn Format objects into TrackVariantInfo and
 * walk track groups or renderers of a given type. The mapping functions turn track types, seek
 * preferences, ad overlay scopes and media session actions into media3 constants. The DRM helpers
 * form a chain: maybeGenerateDRMSessionContextErrorMessage calls captureCurrentDRMSessionContext,
 * which reads the Widevine open session count and then asks maxSupportedSecuredDecoders for the
 * secure decoder limit. No function keeps state; they share only the private MediaDrm property
 * constants.
 */
package com.ixletor.vstb7.player.internal.exo.util

import android.annotation.TargetApi
import android.content.Context
import android.media.MediaCodecList
import android.media.MediaDrm
import android.media.UnsupportedSchemeException
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.support.v4.media.session.PlaybackStateCompat

import androidx.annotation.RequiresApi
import androidx.media3.common.AdOverlayInfo
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.common.TrackGroup
import androidx.media3.common.util.UnstableApi
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.SeekParameters
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.media3.exoplayer.source.TrackGroupArray
import androidx.media3.exoplayer.trackselection.MappingTrackSelector

import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.AudioTrackRole
import com.ixletor.vstb7.player.ad.AdOverlayUIScope
import com.ixletor.vstb7.player.internal.exo.defaultAdapterLogger
import com.ixletor.vstb7.player.model.DRMScheme
import com.ixletor.vstb7.player.model.SeekPreference
import com.ixletor.vstb7.player.model.TrackVariantInfo

import java.util.Locale

/**
 * These are property keys passed to MediaDrm.getPropertyString. The L1 value is compared as an
 * exact, case-sensitive string.
 */
private const val MEDIA_DRM_PROPERTY_NAME_SECURITY_LEVEL = "securityLevel"
private const val MEDIA_DRM_PROPERTY_NAME_NUMBER_OF_OPEN_SESSIONS = "numberOfOpenSessions"
private const val MEDIA_DRM_PROPERTY_VALUE_SECURITY_LEVEL_L1 = "L1"

/**
 * Null string fields of the Format are replaced by the TrackVariantInfo.UNKNOWN defaults. Numeric
 * fields are copied unchanged, so media3's Format.NO_VALUE passes through wherever the Format
 * lacks a value.
 */
@androidx.annotation.OptIn(markerClass = [UnstableApi::class])
fun buildTrackVariantInfo(type: TrackVariantInfo.Type, format: Format): TrackVariantInfo {
    val builder = TrackVariantInfo.Builder()
                .type(type)
                .languageCode(format.language ?: TrackVariantInfo.UNKNOWN.languageCode)
                .mimeType(format.sampleMimeType ?: TrackVariantInfo.UNKNOWN.mimeType)
                .id(format.id ?: TrackVariantInfo.UNKNOWN.id)
                .bitRate(format.bitrate)
                .codecs(format.codecs ?: TrackVariantInfo.UNKNOWN.codecs)
                .channelCount(format.channelCount)
                .sampleRate(format.sampleRate)
                .width(format.width)
                .height(format.height)
                .roles(AudioTrackRole.fromRoleFlags(roleFlags = format.roleFlags))
    // The ISO-3 code is set only when a language exists. For example, "en" becomes "eng" through
    // Locale.
    if (null != format.language) {
        var iso3LanguageCode = Locale.forLanguageTag(format.language).iso3Language ?: TrackVariantInfo.UNKNOWN.languageCode
        builder.iso3LanguageCode(iso3LanguageCode)
    }
    return builder.build()
}

@RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
@androidx.annotation.OptIn(UnstableApi::class)
fun captureCurrentDRMSessionContext(drm: DRMScheme = DRMScheme.WIDEVINE, mimeType: String = MimeTypes.VIDEO_H264, tunnelingMode: Boolean = false): Pair<Int, Int>? {
    // The catches are tried in order, so each MediaDrm-specific exception gets its own log label.
    // Everything else, including a failed decoder query or a failed number parse, reaches the
    // general Exception branch. Every failure path returns null.
    return try {
        var mediaDrm: MediaDrm
        when (drm) {
            DRMScheme.WIDEVINE -> {
                mediaDrm = MediaDrm(C.WIDEVINE_UUID)
                // From API 28 the count is read directly. Older releases read it as a string
                // property and parse it. A non-numeric value throws NumberFormatException, which
                // the outer catch turns into null.
                var noOfOpenSessions: Int = try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        mediaDrm.openSessionCount
                    } else {
                        mediaDrm.getPropertyString(MEDIA_DRM_PROPERTY_NAME_NUMBER_OF_OPEN_SESSIONS).toInt()
                    }
                } finally {
                    // Released once the count is read, or its read failed.
                    mediaDrm.release()
                }
                // This query runs after the MediaDrm has been released. A value of -1 means that
                // no secure decoder was found for the mime type.
                var noOfSecureDecoders = maxSupportedSecuredDecoders(mimeType, tunnelingMode)
                Pair(first = noOfOpenSessions, second = noOfSecureDecoders)
            }
            else -> {
                // Other schemes return null without opening any MediaDrm.
                null
            }
        }
    } catch (exception: MediaDrm.MediaDrmStateException) {
        defaultAdapterLogger.trace {
            "MediaDrmStateException: ${exception.message}"
        }
        null
    } catch (exception: UnsupportedSchemeException) {
        defaultAdapterLogger.trace {
            "UnsupportedSchemeException: ${exception.message}"
        }
        null
    } catch (exception: Exception) {
        defaultAdapterLogger.trace {
            "Exception: ${exception.message}"
        }
        null
    }
}

@androidx.annotation.OptIn(markerClass = [UnstableApi::class])
fun TrackGroupArray.forEachFormat(action: (groupIndex: Int, trackIndex: Int, format: Format) -> Unit) {
    // Groups are visited in order, and tracks within each group in order. The action receives both
    // indices and the format.
    for (i in 0 until length) {
        val trackGroup: TrackGroup = get(i)
        for (j in 0 until trackGroup.length) {
            action.invoke(i, j, trackGroup.getFormat(j))
        }
    }
}

@androidx.annotation.OptIn(markerClass = [UnstableApi::class])
fun MappingTrackSelector.MappedTrackInfo.forEachRendererOfType(
    type: TrackVariantInfo.Type,
    action: (rendererIndex: Int) -> Unit,
) {
    // Renderers are matched by their media3 track type. Type UNKNOWN therefore matches only
    // renderers that report C.TRACK_TYPE_UNKNOWN.
    val exoType = type.toExoTrackType()
    for (i in 0 until rendererCount) {
        if (exoType == getRendererType(i)) {
            action(i)
        }
    }
}

/**
 * Returns false when there is no active network or no capabilities. Only the INTERNET capability
 * is checked.
 */
fun isNetworkConnected(appContext: Context): Boolean {
    val connectivityManager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val network: Network? = connectivityManager.activeNetwork
    val capabilities = network?.let { connectivityManager.getNetworkCapabilities(it) }
    return capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ?: false
}

// Guesses from the decoder name whether it is a software decoder.
fun isSoftwareCodec(decoderName: String): Boolean {
    // Order matters: "arc." returns false before any later rule can match it. Any name that starts
    // with neither "omx." nor "c2." falls through to true, so an unknown vendor prefix counts as
    // software. Every check ignores case.
    return when {
        decoderName.startsWith("arc.", true) -> false
        decoderName.startsWith("omx.google.", true) -> true
        decoderName.startsWith("omx.ffmpeg.", true) -> true
        decoderName.startsWith("omx.sec.", true) && decoderName.contains(".sw.", true) -> true
        decoderName.equals("omx.qcom.video.decoder.hevcswvdec", true) -> true
        decoderName.startsWith("c2.android.", true) -> true
        decoderName.startsWith("c2.google.", true) -> true
        !decoderName.startsWith("omx.", true) && !decoderName.startsWith("c2.", true) -> true

        else -> false
    }
}

/**
 * The name must equal a codec's canonicalName exactly, with case counting. When nothing matches,
 * the result is false. Encoders are scanned as well.
 */
@TargetApi(Build.VERSION_CODES.Q)
fun isSoftwareCodecV29(decoderName: String): Boolean {
    var result = false
    val codecList = MediaCodecList(MediaCodecList.ALL_CODECS)
    for (codecInfo in codecList.codecInfos) {
        if (decoderName == codecInfo.canonicalName) {
            result = codecInfo.isSoftwareOnly
            break
        }
    }
    return result
}

@androidx.annotation.OptIn(markerClass = [UnstableApi::class])
@Throws(UnsupportedSchemeException::class)
fun isWidevineL1Available(mimeType: String = MimeTypes.VIDEO_H264): Boolean {
    var result = false
    // Below API 18 the function returns false without querying anything.
    if (Util.SDK_INT >= 18) {
        try {
            // A secure decoder for the mime type must exist (second argument true). Without one
            // the function returns false before it opens any MediaDrm.
            if (MediaCodecUtil.getDecoderInfo(
                    mimeType,
                    true,
                    false
                ) == null
            ) {
                return false
            }

            // An UnsupportedSchemeException from this constructor is not caught here; it reaches
            // the caller, as the Throws annotation declares.
            val drm = MediaDrm(C.WIDEVINE_UUID)
            val drmInfo = drm.getPropertyString(MEDIA_DRM_PROPERTY_NAME_SECURITY_LEVEL)
            if (Build.VERSION.SDK_INT >= 28) {
                drm.release()
            } else {
                drm.release()
            }
            // For example, "L3" or "l1" both give false.
            result = MEDIA_DRM_PROPERTY_VALUE_SECURITY_LEVEL_L1 == drmInfo
        } catch (e: MediaCodecUtil.DecoderQueryException) {
            // Decoder query failures are rethrown as an unchecked IllegalStateException.
            throw IllegalStateException(e)
        }
    }
    return result
}

@RequiresApi(Build.VERSION_CODES.Q)
fun logDecoderInfoV29(logger: Logger) {
    val codecList = MediaCodecList(MediaCodecList.ALL_CODECS)
    for (codecInfo in codecList.codecInfos) {
        val decoderName = codecInfo.canonicalName
        val decoderType = if (codecInfo.isSoftwareOnly) "SOFTWARE" else "HARDWARE"
        if (!codecInfo.isEncoder) {
            logger.debug {
                "Decoder: $decoderName, Type: $decoderType"
            }
        }
    }
}

fun TrackVariantInfo.matchesRoleFilter(preferredRoles: List<AudioTrackRole>?): Boolean {
    // A null or empty filter accepts every track. Otherwise one shared role is enough. For
    // example, preferred [A, B] against track roles [B] returns true.
    return if(preferredRoles.isNullOrEmpty()) true
    else {
        for(role in preferredRoles) {
            if(this.roles.contains(role)) {
                return true
            }
        }
        false
    }
}


@RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
@UnstableApi
@Throws(MediaCodecUtil.DecoderQueryException::class)
fun maxSupportedSecuredDecoders(codecMimeType: String, tunnelingMode: Boolean = false): Int {
    // Returns -1 when no secure decoder matches or when it reports no capabilities. Otherwise it
    // returns the platform's maxSupportedInstances. A DecoderQueryException propagates to the
    // caller.
    var result = -1
    MediaCodecUtil.getDecoderInfo(codecMimeType, true, tunnelingMode)?.let { mediaCodecInfo ->
        mediaCodecInfo.capabilities?.run {
            result = maxSupportedInstances
        }
    }
    return result
}

@RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
@UnstableApi
fun maybeGenerateDRMSessionContextErrorMessage(): String? {
    var result: String? = null
    // A message is built only when the open sessions exceed the limit. For example, 3 sessions
    // with a limit of 2 produce a message, while 2 with 2 gives null. A null context also leaves
    // the result null.
    captureCurrentDRMSessionContext(DRMScheme.WIDEVINE, MimeTypes.VIDEO_H264,false)?.run {
        val currentOpenSessions = first
        val maxSecuredDecoders = second
        result = if(currentOpenSessions > maxSecuredDecoders) {
            "The value of currently opened DRM sessions ($currentOpenSessions) is " +
                    "greater than the value o maximum supported secured decoders ($maxSecuredDecoders)"
        } else {
            null
        }
    }
    return result
}

/**
 * Each action is matched as a single value. The three play and pause actions all map to
 * COMMAND_PLAY_PAUSE. A combined bitmask such as ACTION_PLAY or ACTION_PAUSE matches no branch and
 * yields COMMAND_INVALID.
 */
fun playbackActionToPlayerCommand(playbackAction: Long) = when (playbackAction) {
    PlaybackStateCompat.ACTION_PLAY_PAUSE, PlaybackStateCompat.ACTION_PLAY, PlaybackStateCompat.ACTION_PAUSE -> Player.COMMAND_PLAY_PAUSE
    PlaybackStateCompat.ACTION_SEEK_TO -> Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM
    PlaybackStateCompat.ACTION_FAST_FORWARD -> Player.COMMAND_SEEK_FORWARD
    PlaybackStateCompat.ACTION_REWIND -> Player.COMMAND_SEEK_BACK
    PlaybackStateCompat.ACTION_STOP -> Player.COMMAND_STOP
    PlaybackStateCompat.ACTION_SET_CAPTIONING_ENABLED -> Player.COMMAND_SET_TRACK_SELECTION_PARAMETERS
    else -> {
        Player.COMMAND_INVALID
    }
}

@androidx.annotation.OptIn(markerClass = [UnstableApi::class])
fun AdOverlayUIScope.toExoAdOverlayInfo(): AdOverlayInfo {
    // Scope 2 and any unlisted value, such as 7, both produce PURPOSE_OTHER.
    return when (uiScope) {
        0 -> AdOverlayInfo.Builder(view, AdOverlayInfo.PURPOSE_CONTROLS).build()
        1 -> AdOverlayInfo.Builder(view, AdOverlayInfo.PURPOSE_CLOSE_AD).build()
        2 -> AdOverlayInfo.Builder(view, AdOverlayInfo.PURPOSE_OTHER).build()
        3 -> AdOverlayInfo.Builder(view, AdOverlayInfo.PURPOSE_NOT_VISIBLE).build()
        // Any other scope is mapped to [AdOverlayInfo.PURPOSE_OTHER]
        else -> AdOverlayInfo.Builder(view, AdOverlayInfo.PURPOSE_OTHER).build()
    }
}

@OptIn(UnstableApi::class)
fun SeekPreference.toExoSeekParameters(): SeekParameters {
    // The when is exhaustive over the enum, so a new SeekPreference value fails compilation until
    // it is mapped here.
    return when(this) {
        SeekPreference.EXACT -> {
            SeekParameters.EXACT
        }
        SeekPreference.CLOSEST_SYNC -> {
            SeekParameters.CLOSEST_SYNC
        }
    }
}

/**
 * Exhaustive over the enum, so each Type maps to exactly one media3 track type.
 */
fun TrackVariantInfo.Type.toExoTrackType(): Int {
    return when (this) {
        TrackVariantInfo.Type.UNKNOWN -> {
            C.TRACK_TYPE_UNKNOWN
        }
        TrackVariantInfo.Type.VIDEO -> {
            C.TRACK_TYPE_VIDEO
        }
        TrackVariantInfo.Type.AUDIO -> {
            C.TRACK_TYPE_AUDIO
        }
        TrackVariantInfo.Type.TEXT -> {
            C.TRACK_TYPE_TEXT
        }
    }
}

fun toVSTB7TrackType(type: Int): TrackVariantInfo.Type {
    // Any media3 track type other than video, audio or text, such as metadata, becomes UNKNOWN. A
    // round trip through toExoTrackType then returns C.TRACK_TYPE_UNKNOWN, not the original value.
    return when (type) {
        C.TRACK_TYPE_VIDEO -> {
            TrackVariantInfo.Type.VIDEO
        }
        C.TRACK_TYPE_AUDIO -> {
            TrackVariantInfo.Type.AUDIO
        }
        C.TRACK_TYPE_TEXT -> {
            TrackVariantInfo.Type.TEXT
        }
        else -> {
            TrackVariantInfo.Type.UNKNOWN
        }
    }
}
