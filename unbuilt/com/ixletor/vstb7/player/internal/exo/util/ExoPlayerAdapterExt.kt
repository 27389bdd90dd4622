/*
 * Extension functions that turn ExoPlayerAdapter state into player info types. getBufferedRange
 * pairs the current position with how far ahead playback is buffered. The codec helpers map a
 * decoder name to SOFTWARE or HARDWARE, and the V29 variant uses the API 29 check.
 */
package com.ixletor.vstb7.player.internal.exo.util

import android.annotation.TargetApi
import android.os.Build
import androidx.media3.common.util.UnstableApi
import com.ixletor.vstb7.player.info.playback.BufferedRange
import com.ixletor.vstb7.player.info.playback.CodecType
import com.ixletor.vstb7.player.internal.exo.ExoPlayerAdapter

@UnstableApi
internal fun ExoPlayerAdapter.getBufferedRange(): BufferedRange {
    // Position and buffered position are read once so the subtraction uses one pair of values.
    val currentPosition = currentPlayerPosition
    val bufferedPosition = bufferedPosition
    // The percentage only feeds the trace message and is not part of the returned range.
    val bufferedPercentage = bufferedPercentage

    // Clamped at zero: position 5000 with buffered position 3000 gives 0, not -2000.
    var bufferedDuration = bufferedPosition - currentPosition
    if (bufferedDuration < 0L) bufferedDuration = 0

    adapterLogger.trace { "Buffered $bufferedDuration ms, $bufferedPercentage%" }
    return BufferedRange(currentPosition, bufferedDuration)
}

/**
 * Any decoder not reported as software counts as HARDWARE.
 */
@UnstableApi
internal fun ExoPlayerAdapter.getCodecType(decoderName: String) =
    if (isSoftwareCodec(decoderName)) CodecType.SOFTWARE else CodecType.HARDWARE

/**
 * TargetApi only quiets lint and adds no runtime check, so callers must check for API 29 or later
 * before calling.
 */
@UnstableApi
@TargetApi(Build.VERSION_CODES.Q)
internal fun ExoPlayerAdapter.getCodecTypeV29(decoderName: String) =
    if (isSoftwareCodecV29(decoderName)) CodecType.SOFTWARE else CodecType.HARDWARE
