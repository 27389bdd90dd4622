/*
 * Helpers for Media3 downloads. copyWith rebuilds a Download with chosen fields replaced,
 * downloadRequestTypeToMediaType maps a request content type to the app's MediaType, and
 * toLoggableDownloadState turns a state integer into a log label. They share no state.
 */
package com.ixletor.vstb7.player.offline.internal.exo

import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.Download.FailureReason
import androidx.media3.exoplayer.offline.Download.State
import androidx.media3.exoplayer.offline.DownloadProgress
import androidx.media3.exoplayer.offline.DownloadRequest

import com.ixletor.vstb7.player.model.MediaType

/**
 * Every parameter defaults to the receiver's value, so copyWith(state = Download.STATE_STOPPED)
 * changes only the state.
 */
@UnstableApi
fun Download.copyWith(
    request: DownloadRequest = this.request,
    @State state: Int = this.state,
    startTimeMs: Long = this.startTimeMs,
    updateTimeMs: Long = this.updateTimeMs,
    contentLength: Long = this.contentLength,
    stopReason: Int = this.stopReason,
    @FailureReason failureReason: Int = this.failureReason,
    downloadProgress: DownloadProgress = DownloadProgress().apply {
        // A fresh DownloadProgress is filled from the receiver, so the copy does not share the
        // original's mutable progress object.
        this.bytesDownloaded = this@copyWith.bytesDownloaded
        this.percentDownloaded = this@copyWith.percentDownloaded
    }
) = Download(
    request,
    state,
    startTimeMs,
    updateTimeMs,
    contentLength,
    stopReason,
    failureReason,
    downloadProgress
)

/**
 * Any other type, including C.CONTENT_TYPE_OTHER, yields MediaType.OTHER.
 */
internal fun downloadRequestTypeToMediaType(@C.ContentType type: Int): MediaType = when (type) {
    C.CONTENT_TYPE_DASH -> MediaType.DASH
    C.CONTENT_TYPE_HLS -> MediaType.HLS
    C.CONTENT_TYPE_SS -> MediaType.SMOOTH_STREAMING
    else -> MediaType.OTHER
}

/**
 * Values outside the seven Download states give "Unknown" instead of throwing.
 */
@UnstableApi
fun Int.toLoggableDownloadState(): String {
    return when(this) {
        Download.STATE_COMPLETED -> "Completed"
        Download.STATE_DOWNLOADING -> "Downloading"
        Download.STATE_FAILED -> "Failed"
        Download.STATE_REMOVING -> "Removing"
        Download.STATE_RESTARTING -> "Restarting"
        Download.STATE_STOPPED -> "Stopped"
        Download.STATE_QUEUED -> "Queued"
        else -> "Unknown"
    }
}
