/*
 * Maps media3 playback failures to the app's Error values through playbackError, choosing a
 * numeric code and a readable message for each kind of failure. There are two entry points.
 * ExoPlaybackException.toError dispatches on the failure type to the source, renderer and
 * unexpected converters, which inspect the exception class and then its cause.
 * PlaybackException.toError switches on the library's error code instead, and for unmatched codes
 * on DRM content it appends codec details read from the exception text. The functions keep no
 * state; only the connectivity check, the secure decoder count and the device capability query
 * read anything outside their arguments. isRecoverable then classifies an already built Error by
 * its component code.
 */
@file:SuppressLint("WrongConstant")

package com.ixletor.vstb7.player.internal.exo.error

import android.annotation.SuppressLint
import android.content.Context
import android.media.MediaCodec

import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.drm.DrmSession
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.media3.exoplayer.source.BehindLiveWindowException

import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.performance.DevicePerformanceClassifier
import com.ixletor.vstb7.player.playbackError
import com.ixletor.vstb7.player.internal.exo.util.isNetworkConnected
import com.ixletor.vstb7.player.internal.exo.util.maxSupportedSecuredDecoders
import com.ixletor.vstb7.util.hexString

import java.io.IOException
import java.net.HttpRetryException
import java.net.SocketTimeoutException

import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException

/**
 * Exo error handler utils class
 *
 * */
const val CT_VIDEO = "Video"
/**
 * CT_VIDEO and CT_AUDIO are the values stored under CODEC_TYPE, and the i_ keys below name the
 * fields that getCodecErrorInfo appends as ",key:value" pairs.
 */
const val CT_AUDIO = "Audio"
const val CODEC_TYPE = "i_ct"
const val CODEC_USED = "i_cc"
const val VIDEO_DECODER_COUNT = "i_vd"
const val DEVICE_CAPABILITIES = "i_dc"
/**
 * These renderer class names are matched as plain substrings of the exception's toString text, so
 * a renamed renderer class simply yields no codec type.
 */
const val MEDIA_CODEC_VIDEO_RENDERER = "MediaCodecVideoRenderer"
const val MEDIA_CODEC_AUDIO_RENDERER = "MediaCodecAudioRenderer"


/**
 * Converts [ExoPlaybackException] to [Error] object
 *
 * @receiver ExoPlayback#PlaybackException object to be converted.
 *  @param extraErrorContext to append extra message to existing exception
 * */
@UnstableApi
fun ExoPlaybackException.toError(extraErrorContext: String): Error {
    // Exactly one of sourceException, rendererException or unexpectedException is read, matching
    // the type, and each converter appends extraErrorContext to its own message.
    return when (this.type) {
        ExoPlaybackException.TYPE_SOURCE ->
            convertSourceExceptionToError(this.sourceException, extraErrorContext)

        ExoPlaybackException.TYPE_RENDERER ->
            convertRendererExceptionToError(this.rendererException, extraErrorContext)

        ExoPlaybackException.TYPE_UNEXPECTED ->
            convertUnExpectedExceptionToError(this.unexpectedException, extraErrorContext)

        else -> playbackError(
            0x400208,
            "Error whose cause could not be identified. $extraErrorContext",
            this
        )
    }
}

/**
 * Converts [PlaybackException] object to [Error] object
 *
 * @param appContext Context to determine variety of the issue.
 * @param isDrmContent Handles Secure Codec information when playing any DRM Protected Content
 * */
@UnstableApi
fun PlaybackException.toError(appContext: Context, isDrmContent: Boolean = false): Error {
    // With the default isDrmContent of false, the fallback branch appends no codec details.
    return convertExceptionToError(this, appContext, isDrmContent)
}

/**
 * Checks whether the exception is re-coverable exception or not
 * */
fun PlaybackException.isRecoverable(error: Error): Boolean {
    // Only the component code matters; the receiver exception is not consulted. The check compares
    // hexString forms, so 0x20D (behind live window) and 0x208 (the fallback used by several
    // converters here) count as recoverable.
    val hexErrorCode = error.componentErrorCode.hexString()
    return (
            hexErrorCode == 0x20D.hexString() ||
                    hexErrorCode == 0x208.hexString() ||
                    hexErrorCode == 0x20E.hexString() ||
                    hexErrorCode == 0x20F.hexString()
            )
}

/**
 * Converts [PlaybackException] object to [Error] object
 * */
@UnstableApi
fun convertExceptionToError(
    exception: PlaybackException,
    appContext: Context,
    isDrmContent: Boolean = false
): Error {
    // This text is shared by every branch below, so the library's numeric code and name survive
    // whichever app code is chosen.
    val errorMessage =
        "Internal Error Code: ${exception.errorCode}, Internal Error Code Name: ${exception.errorCodeName}"
    return when (exception.errorCode) {
        // The same library code splits on current connectivity: a connected device gets 0x1020F,
        // an offline one 0x1020E.
        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED -> {
            val errorCode =
                if (isNetworkConnected(appContext)) 0x1020F
                else 0x1020E
            playbackError(error = errorCode, message = errorMessage, cause = exception)
        }

        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT -> {
            playbackError(
                0x10202,
                errorMessage,
                exception
            )
        }

        in PlaybackException.ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE..
                PlaybackException.ERROR_CODE_IO_NO_PERMISSION -> {
            playbackError(0x20201, errorMessage, exception)
        }

        // Unsupported scheme, revoked device and unspecified DRM failures are kept as separate
        // branches but all produce 0x20B.
        PlaybackException.ERROR_CODE_DRM_SCHEME_UNSUPPORTED -> {
            playbackError(
                0x20B,
                errorMessage,
                exception
            )
        }

        PlaybackException.ERROR_CODE_DRM_DEVICE_REVOKED -> {
            playbackError(
                0x20B,
                errorMessage,
                exception
            )
        }

        PlaybackException.ERROR_CODE_DRM_UNSPECIFIED -> {
            playbackError(
                0x20B,
                errorMessage,
                exception
            )
        }

        PlaybackException.ERROR_CODE_DRM_PROVISIONING_FAILED -> {
            playbackError(0x203, errorMessage, exception)
        }

        PlaybackException.ERROR_CODE_DRM_LICENSE_EXPIRED -> {
            playbackError(
                0x207,
                errorMessage,
                exception
            )
        }

        in PlaybackException.ERROR_CODE_DRM_CONTENT_ERROR..
                PlaybackException.ERROR_CODE_DRM_SYSTEM_ERROR -> {
            playbackError(
                0x205,
                errorMessage,
                exception
            )
        }

        // This gives the same code as convertBehindLiveWindowExceptionToError, so both paths are
        // treated alike by isRecoverable.
        PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW -> {
            playbackError(
                0x20D,
                errorMessage,
                exception
            )
        }

        in PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED..
                PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED -> {
            playbackError(0x20201, errorMessage, exception)
        }

        PlaybackException.ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED -> {
            playbackError(
                0x10201,
                errorMessage,
                exception
            )
        }

        else -> {
            // getCodecErrorInfo returns null for non-DRM content or on any failure, and orEmpty
            // then leaves the message unchanged.
            val oemSpecificErrors = getCodecErrorInfo(exception, isDrmContent).orEmpty()
            playbackError(
                0x208,
                errorMessage + oemSpecificErrors,
                exception
            )
        }
    }
}

/**
 * Converts [Exception] object received from [Renderer] to [Error] object
 * */
@UnstableApi
fun convertRendererExceptionToError(
    exception: Exception,
    extraErrorContext: String
): Error {
    // Only two renderer exception classes get dedicated handling; any other class falls through to
    // 0x208 with the exception itself as cause.
    return when (exception) {
        is MediaCodecRenderer.DecoderInitializationException ->
            convertDecoderInitializationExceptionToError(
                exception,
                extraErrorContext
            )

        is DrmSession.DrmSessionException ->
            convertDRMSessionExceptionToError(
                exception,
                extraErrorContext
            )

        else ->
            playbackError(
                error = 0x208,
                message = "Error Occurred while rendering Content. $extraErrorContext",
                cause = exception
            )
    }
}

/**
 * Converts [MediaCodecRenderer.DecoderInitializationException] object to [Error] object
 * */
@UnstableApi
fun convertDecoderInitializationExceptionToError(
    decoderException: MediaCodecRenderer.DecoderInitializationException,
    extraErrorContext: String
): Error {
    // The let block always yields a non-null Error, so the run block below runs only when
    // codecInfo or its name is null, meaning no specific codec was selected.
    val errorCode = decoderException.codecInfo?.name?.let {
        // With a named codec, a MediaCodec.CodecException cause takes its message from
        // extractCodecExceptionMessage, and that cause, not the wrapper, becomes the Error's
        // cause.
        if (decoderException.cause is MediaCodec.CodecException) {
            val cause = decoderException.cause as MediaCodec.CodecException
            playbackError(
                error = 0x20B,
                message = "${extractCodecExceptionMessage(cause)} $extraErrorContext",
                cause = cause,
            )
        } else {
            playbackError(
                error = 0x20B,
                message = "Decoder Initialization Failure. $extraErrorContext",
                cause = decoderException,
            )
        }
    } ?: run {
        // Every branch returns 0x20B; the branches differ only in message and cause. A decoder
        // query failure is checked before secureDecoderRequired, so it wins when both apply.
        when {
            decoderException.cause is MediaCodecUtil.DecoderQueryException -> playbackError(
                error = 0x20B,
                message = "Unable to Query Device Decoders. $extraErrorContext",
                cause = decoderException.cause as Exception,
            )

            decoderException.secureDecoderRequired -> playbackError(
                error = 0x20B,
                message = "Unable to get Secure decoder for \"${decoderException.mimeType}\" mime type: $extraErrorContext",
                cause = decoderException,
            )

            else -> playbackError(
                error = 0x20B,
                message = "Device Hardware unable to process \"${decoderException.mimeType}\" mime type: $extraErrorContext",
                cause = decoderException,
            )
        }
    }
    // The name errorCode holds the complete Error, not a number.
    return errorCode
}

/**
 * Returns the cause for CodecException
 * */
@UnstableApi
fun extractCodecExceptionMessage(codecException: MediaCodec.CodecException): String = when (codecException.errorCode) {
    MediaCodec.CodecException.ERROR_INSUFFICIENT_RESOURCE ->
        "Unable to allocate required resources."

    MediaCodec.CodecException.ERROR_RECLAIMED ->
        "Resource manager reclaimed the media resource used by the codec."

    else ->
        "Vendor Specific Codec Error."

}

/**
 * Converts [DrmSession.DrmSessionException] object to [Error] object
 * */
@UnstableApi
fun convertDRMSessionExceptionToError(
    drmSessionException: DrmSession.DrmSessionException,
    extraErrorContext: String
): Error {
    // A cause that already carries an app error code keeps that code and its own message
    // unchanged.
    return when (val cause = drmSessionException.cause) {
        is ErrorfulException -> playbackError(
            cause.errorCode,
            "${cause.message}. $extraErrorContext",
            cause
        )

        is HttpDataSource.HttpDataSourceException -> {
            // The network error is first classified as for a plain source failure, then its low 16
            // bits are replaced with 0x203. For example, a timeout's 0x10202 becomes 0x10203, and
            // an invalid response's 0x20201 becomes 0x20203.
            val convertedLoadingError =
                convertHttpDataSourceExceptionToError(cause, extraErrorContext)
            // Keeps the upper bits of the network error and marks it as a DRM failure
            val convertedErrorCode =
                (convertedLoadingError.errorCode and 0xffff.inv()) or 0x203
            playbackError(
                error = convertedErrorCode,
                message = "DRM Failure Occurred. $extraErrorContext",
                cause = cause,
            )
        }

        else ->
            playbackError(
                error = 0x205,
                message = "Unknown DRM Error Occurred. $extraErrorContext",
                cause = drmSessionException,
            )
    }
}

/**
 * Converts [IOException] object to [Error] object
 * */
@UnstableApi
fun convertSourceExceptionToError(
    exception: IOException,
    extraErrorContext: String
): Error {
    // HTTP failures and live window falls get dedicated codes; any other IOException is reported
    // as a failed media fetch with 0x20201.
    return when (exception) {
        is HttpDataSource.HttpDataSourceException ->
            convertHttpDataSourceExceptionToError(
                exception,
                extraErrorContext
            )

        is BehindLiveWindowException ->
            convertBehindLiveWindowExceptionToError(
                exception,
                extraErrorContext
            )

        else ->
            playbackError(
                0x20201,
                "Failed to fetch Media Source. $extraErrorContext",
                exception
            )
    }
}

/**
 * Converts [BehindLiveWindowException] object to [Error] object
 * */
@UnstableApi
fun convertBehindLiveWindowExceptionToError(
    exception: BehindLiveWindowException,
    extraErrorContext: String
): Error = playbackError(
    error = 0x20D,
    message = "Playback fell behind the available live window. $extraErrorContext",
    cause = exception
)

/**
 * Converts [HttpDataSource.HttpDataSourceException] object to [Error] object
 * */
fun convertHttpDataSourceExceptionToError(
    dataSourceException: HttpDataSource.HttpDataSourceException,
    extraErrorContext: String
): Error {
    // The response code and content type subclasses are matched before the cause is examined, so
    // they never reach the timeout or SSL checks.
    return when (dataSourceException) {
        is HttpDataSource.InvalidResponseCodeException,
        is HttpDataSource.InvalidContentTypeException -> {
            playbackError(
                error = 0x20201,
                message = "Invalid Response Code (or) ContentType received. $extraErrorContext",
                cause = dataSourceException
            )
        }

        else -> {
            // This inner when tests whether the cause is an Exception at all; a null cause or an
            // Error cause goes to the outer else.
            when (val cause = dataSourceException.cause) {
                is Exception -> {
                    when (cause) {
                        is SocketTimeoutException,
                        is HttpRetryException -> {
                            // Retry exceptions are grouped with socket timeouts under the timeout
                            // code 0x10202.
                            playbackError(
                                error = 0x10202,
                                message = "Timed-out when making network call to the server. $extraErrorContext",
                                cause = cause
                            )
                        }

                        is SSLPeerUnverifiedException,
                        is SSLHandshakeException -> {
                            playbackError(
                                error = 0x10201,
                                message = "SSL Negotiation Failed. $extraErrorContext",
                                cause = cause
                            )
                        }

                        else -> {
                            // Any other Exception cause shares 0x10201 with the SSL failures but
                            // has its own message.
                            playbackError(
                                0x10201,
                                "Unexpected Network Exception. $extraErrorContext",
                                cause
                            )
                        }
                    }
                }

                else -> {
                    // In this branch the cause is unusable, so the data source exception itself is
                    // attached.
                    playbackError(
                        error = 0x20201,
                        message = "Unknown Source Error Occurred. $extraErrorContext",
                        cause = dataSourceException,
                    )
                }
            }
        }
    }
}

/**
 * Converts unexpected [Exception] object to [Error] object
 * */
fun convertUnExpectedExceptionToError(
    exception: Exception,
    extraErrorContext: String
): Error {
    // This always returns 0x208, one of the codes isRecoverable accepts.
    return playbackError(
        0x208,
        "Unexpected Error Occurred. $extraErrorContext",
        exception
    )
}

/**
 * Builds codec details which are appended to the error message of DRM protected content.
 * */
@UnstableApi
fun getCodecErrorInfo(exception: PlaybackException, isDrmContent: Boolean): String? {
    // Codec details are gathered only for DRM content; otherwise the caller's orEmpty turns the
    // null into no suffix.
    if (!isDrmContent) {
        return null
    } else {
        return try {
            // All details come from substring matches on this text, not from typed exception
            // fields.
            val exceptionString = exception.toString()
            // mutableMapOf keeps insertion order, so the output lists codec type, codec, decoder
            // count and device capability in that order.
            val codecDetails = mutableMapOf<String, String>()

            // Get Codec Type
            val codecType = getCodecType(exceptionString)
            codecType?.let {
                codecDetails[CODEC_TYPE] = it
            }

            // Get Video Codec Details
            val videoCodecDetails =
                if (codecType == CT_VIDEO) getVideoCodecDetails(exceptionString) else null
            // The codec is looked up only for video, so audio failures never carry i_cc or i_vd.
            videoCodecDetails?.let {
                codecDetails[CODEC_USED] = it
            }

            // Get Supported Secure Decoder Count
            val maxVideoDecoders = videoCodecDetails?.let {
                maxSupportedSecuredDecoders(
                    codecName = it
                )
            }
            // For example, text containing MediaCodecVideoRenderer and video/avc, with a decoder
            // count n, gives ",i_ct:Video,i_cc:video/avc,i_vd:n" followed by any device capability
            // pair.
            maxVideoDecoders?.let {
                codecDetails[VIDEO_DECODER_COUNT] = it.toString()
            }

            // Get Device Capabilities
            DevicePerformanceClassifier.getDeviceCapability()?.let { capability ->
                codecDetails[DEVICE_CAPABILITIES] = capability.toString()
            }
            // Each pair starts with a comma so the result can be appended directly after
            // errorMessage; an empty map yields an empty string rather than null.
            return buildString {
                for (entry in codecDetails.entries) {
                    append(",${entry.key}:${entry.value}")
                }
            }
        } catch (e: Exception) {
            // Any exception during collection discards every gathered detail rather than returning
            // a partial string.
            null
        }
    }
}

/**
 * Get codec type for the DRM Codec exception
 * */
fun getCodecType(exceptionString: String): String? {
    // The video check runs first, so text naming both renderers is classified as Video.
    return when {
        exceptionString.contains(MEDIA_CODEC_VIDEO_RENDERER) -> CT_VIDEO
        exceptionString.contains(MEDIA_CODEC_AUDIO_RENDERER) -> CT_AUDIO
        else -> null
    }
}

/**
 * Get video codec mime type for the DRM Codec exception
 * */
fun getVideoCodecDetails(exceptionString: String): String? {
    // Only H.264 and H.265 are recognised, and H.264 wins when both MIME strings appear in the
    // text.
    return when {
        exceptionString.contains(MimeTypes.VIDEO_H264) -> MimeTypes.VIDEO_H264
        exceptionString.contains(MimeTypes.VIDEO_H265) -> MimeTypes.VIDEO_H265
        else -> null
    }
}
