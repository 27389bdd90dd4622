/*
 * Sets up storage and network sources for offline downloads and converts between app and Media3
 * types. downloadDirectory picks the external files folder, or internal storage when that is
 * unavailable. downloadCache places a SimpleCache in its downloads subfolder, indexed through the
 * one DatabaseProvider that databaseProvider creates on first use. buildDataSourceFactory reads
 * through such a cache without writing to it, and deleteDownloadsDirectory empties the root
 * folder.
 */
package com.ixletor.vstb7.player.offline.legacy

import android.content.Context

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.UnstableApi
import androidx.media3.database.DatabaseProvider
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.cache.Cache
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.NoOpCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.Download.FailureReason
import androidx.media3.exoplayer.offline.Download.State
import androidx.media3.exoplayer.offline.DownloadProgress
import androidx.media3.exoplayer.offline.DownloadRequest
import androidx.media3.exoplayer.scheduler.Requirements
import androidx.media3.ui.DefaultTrackNameProvider
import androidx.media3.ui.TrackNameProvider

import com.ixletor.vstb7.player.model.MediaType
import com.ixletor.vstb7.player.offline.model.DownloadRequirements

import java.io.File

private const val TAG = "ExoDownloadUtils"
private const val DOWNLOAD_CONTENT_DIRECTORY = "downloads"
/**
 * Sent as the User-Agent header by HTTP sources from buildHttpDataSourceFactory.
 */
private const val DOWNLOAD_USER_AGENT = "ExoDownloadAgent"
/**
 * Set once by databaseProvider; reading it before that call throws, as with any unset lateinit.
 */
@UnstableApi
private lateinit var mDatabaseProvider: DatabaseProvider

/**
 * DefaultDataSource serves network and local URIs behind the cache; cached bytes are read from it
 * and nothing new is stored.
 */
@UnstableApi
fun buildDataSourceFactory(context: Context, cache: Cache): DataSource.Factory = buildReadOnlyCacheDataSource(
    DefaultDataSource.Factory(context, buildHttpDataSourceFactory()),
    cache
)

@UnstableApi
fun buildHttpDataSourceFactory(): HttpDataSource.Factory = DefaultHttpDataSource.Factory().setUserAgent(DOWNLOAD_USER_AGENT)

@UnstableApi
fun buildReadOnlyCacheDataSource (
    upstreamFactory: DataSource.Factory?,
    cache: Cache
) = CacheDataSource.Factory().apply {
    setCache(cache)
    setUpstreamDataSourceFactory(upstreamFactory)
    // Data fetched from upstream is not written to the cache.
    setCacheWriteDataSinkFactory(null)
    // After a cache read error, the request continues from upstream rather than failing.
    setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
}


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
        // Progress goes into a new DownloadProgress, so later changes to one Download's progress
        // don't show in the other.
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

@UnstableApi
@Synchronized
fun databaseProvider(context: Context): DatabaseProvider {
    if (!::mDatabaseProvider.isInitialized) {
        mDatabaseProvider = StandaloneDatabaseProvider(context)
    }

    return mDatabaseProvider
}

/**
 * Each entry is deleted with its contents. Returns true only if the directory itself was removed,
 * which File.delete refuses while any entry remains.
 */
fun deleteDownloadsDirectory(context: Context) : Boolean {
    val directory = downloadDirectory(context)

    if (directory.isDirectory) {
        val files = directory.listFiles()
        // listFiles returns null on an I/O error, and then nothing is removed before the final
        // delete.
        files?.forEach { file ->
            file?.deleteRecursively()
        }
    }

    return directory.delete()
}

@UnstableApi
fun downloadCache(context: Context): Cache {
    // NoOpCacheEvictor never evicts, so downloaded media stays until removed explicitly; each call
    // builds a new SimpleCache.
    val downloadDir = File(downloadDirectory(context), DOWNLOAD_CONTENT_DIRECTORY)
    return SimpleCache(
        downloadDir,
        NoOpCacheEvictor(),
        databaseProvider(context)
    )
}

/**
 * getExternalFilesDir returns null when shared storage is unavailable, so internal filesDir is
 * used instead.
 */
fun downloadDirectory(context: Context): File =
    (context.getExternalFilesDir(null) ?: context.filesDir).also { if (!it.exists()) it.mkdirs() }

fun downloadRequestTypeToMediaType(@C.ContentType type: Int): MediaType = when (type) {
    C.CONTENT_TYPE_DASH -> MediaType.DASH
    C.CONTENT_TYPE_HLS -> MediaType.HLS
    C.CONTENT_TYPE_SS -> MediaType.SMOOTH_STREAMING
    else -> MediaType.OTHER
}

/**
 * Returns a C.TRACK_TYPE_ value, trying sample MIME type, then codecs, then frame fields; with no
 * MIME data, width 1280 gives VIDEO and only sampleRate 48000 gives AUDIO.
 */
@UnstableApi
fun getContentType(format: Format): Int {
    // Try sample mime type first.
    var trackType: Int = MimeTypes.getTrackType(format.sampleMimeType)
    if (trackType != C.TRACK_TYPE_UNKNOWN) {
        return trackType
    }
    // Try codec mime type
    if (MimeTypes.getVideoMediaMimeType(format.codecs) != null) {
        return C.TRACK_TYPE_VIDEO
    }
    // Video is checked first, so a codecs string with both video and audio codecs yields VIDEO.
    if (MimeTypes.getAudioMediaMimeType(format.codecs) != null) {
        return C.TRACK_TYPE_AUDIO
    }
    // If we know nothing about the format-level properties then assume that this is an video
    // stream if the format includes frame-level properties.
    if (format.width != Format.NO_VALUE || format.height != Format.NO_VALUE) {
        return C.TRACK_TYPE_VIDEO
    } else if (format.channelCount != Format.NO_VALUE || format.sampleRate != Format.NO_VALUE) {
        return C.TRACK_TYPE_AUDIO
    }
    return C.TRACK_TYPE_UNKNOWN
}

/**
 * Requirements values are bit flags that callers can OR together; the when has no else, so an
 * unmapped new enum value fails to compile.
 */
@UnstableApi
fun DownloadRequirements.toExoRequirement(): Int {
    return when (this) {
        DownloadRequirements.NETWORK -> Requirements.NETWORK
        DownloadRequirements.NETWORK_UNMETERED -> Requirements.NETWORK_UNMETERED
        DownloadRequirements.DEVICE_IDLE -> Requirements.DEVICE_IDLE
        DownloadRequirements.DEVICE_CHARGING -> Requirements.DEVICE_CHARGING
        DownloadRequirements.DEVICE_STORAGE_NOT_LOW -> Requirements.DEVICE_STORAGE_NOT_LOW
    }
}

@UnstableApi
fun trackNameProvider(context: Context): TrackNameProvider = DefaultTrackNameProvider(context.resources)
