package com.ixletor.vstb7.player.offline.internal.exo

import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.offline.Download

import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.offline.Download as AppDownload
import com.ixletor.vstb7.player.offline.model.DownloadState
import com.ixletor.vstb7.util.decodeBase64

import org.json.JSONException
import org.json.JSONObject

@UnstableApi
internal class ExoDownloadAdapter(internal val download: Download, downloadLogger: Logger? = null): AppDownload {
    /**
     * Request data is parsed once, at construction, as UTF-8 JSON. Malformed data is logged and
     * leaves this null, so keySetID and metadata then return empty values.
     */
    private val metadataJSON: JSONObject? = try {
        JSONObject(download.request.data.toString(charset = Charsets.UTF_8))
    } catch (e: JSONException) {
        downloadLogger?.error { "Download parsing failed: $e" }
        null
    }

    companion object {
        const val keySetIDKey = "com.ixletor.vstb7.downlaod.OFFLINE_KEYSET_ID"
        const val metadataKey = "com.ixletor.vstb7.download.APP_METADATA"
    }

        /**
         *  The unique id that identifies the download request.
         */
        override val id: String
            get() = download.request.id
        /**
         * Content ID Specific Key ID for License.
         */
        val keySetID: ByteArray
            get() {
                val cidKeySetID = metadataJSON?.optString(keySetIDKey, "")
                // A missing JSON object or a null decode result yields an empty array, never null.
                cidKeySetID?.decodeBase64()?.let { decoded ->
                    return decoded
                }
                return ByteArray(0)
            }
        /**
         * The manifest URL where downloading from.
         */
        override val mediaURL: String
            get() = download.request.uri.toString()
        /**
         * Any app specific metadata that needs to be associated with the download for manifest or license.
         */
        override val metadata: String
            get() = metadataJSON?.optString(metadataKey, "") ?: ""
        /**
         * The progress (as a percentage) of this download task.
         */
        override val progressPercent: Float
            get() = download.percentDownloaded

        /**
         * The state of this download, mapped from the ExoPlayer download state.
         */
        override val state: DownloadState
            get() = when (download.state) {
                Download.STATE_QUEUED -> DownloadState.QUEUED
                // A stopped download keeps its stop reason and can resume, so it surfaces as
                // PAUSED.
                Download.STATE_STOPPED -> DownloadState.PAUSED
                Download.STATE_DOWNLOADING -> DownloadState.DOWNLOADING
                Download.STATE_COMPLETED -> DownloadState.COMPLETED
                Download.STATE_FAILED -> DownloadState.FAILED
                Download.STATE_REMOVING -> DownloadState.REMOVING
                // A restarting download is about to run again, so callers see it as QUEUED rather
                // than as a separate state.
                Download.STATE_RESTARTING -> DownloadState.QUEUED
                else -> DownloadState.STALE
            }

        /**
         * Rental expiration time of the download.
         */
        override var expiration: Long = 0L

        override fun toString(): String = "id: $id, " +
                "mediaURL: $mediaURL, " +
                "state: $state, " +
                "progress: $progressPercent, " +
                "metadata: $metadata, " +
                "expiration: $expiration"

}
