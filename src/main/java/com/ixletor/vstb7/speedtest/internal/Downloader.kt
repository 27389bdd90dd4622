package com.ixletor.vstb7.speedtest.internal

import com.ixletor.vstb7.speedtest.internal.model.TransferStats
import java.io.InputStream
import java.net.URL
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import okhttp3.Request

/**
 * Downloads files over HTTP and measures throughput.
 *
 * It reads the content stream in chunks, periodically reports progress back to the caller, and stops
 * after a fixed time window if the file is large enough.
 *
 * Returns a Flow of TransferStats representing periodic progress and, for transfers that meet the
 * minimum size/time, one final summary for the file.
 *
 * Metrics (bytes, measuredDurationMs, Mbps) include the full transfer but exclude the DNS resolution
 * that OkHttp performs first to look up the server IP.
 */
internal class Downloader : NetworkSpeedTester() {

    override fun singleFileTransferFlow(url: URL, dnsListener: DnsTimingListener): Flow<TransferStats> = flow {
        // per-call client that reports DNS timings to the shared listener
        val okHttpClient = client.newBuilder().eventListener(dnsListener).build()
        val request = Request.Builder().url(url).get().build()

        // Blocking call; it is fine here because measureSpeed runs collection on Dispatchers.IO.
        // use closes the response on every path, including the early return.
        okHttpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                logger.trace { "Response is not successful for url $url with code ${response.code}" }
                // Ends the flow with no emissions, so measureSpeed records no result for this URL
                // but still records its DNS time.
                return@flow
            }

            val input = response.body?.byteStream()

            if (input != null) {
                emitDownloadProgress(
                    input = input,
                    url = url,
                    emit = { emit(it) }
                )
            } else {
                logger.trace { "Response body is null for url $url, skipping this URL" }
            }
        }
    }

    /**
     * Download the input stream in small chunks, emit periodic progress updates, and stop after a
     * fixed time window for large-enough files.
     * After completion, optionally emit a final summary if the transfer meets minimum size/time.
     */
    suspend fun emitDownloadProgress(
        input: InputStream,
        url: URL,
        emit: suspend (TransferStats) -> Unit
    ) {
        var totalBytes = 0L
        val startTime = System.currentTimeMillis()
        var lastCallBackTime = startTime
        var bytesSinceLast = 0L

        // setup download-related resources
        val buffer = ByteArray(BUFFER_SIZE_BYTES)
        logger.trace { "Starting download for url $url" }

        // use closes the stream on EOF, on the time-limit break, and on exceptions.
        input.use {
            while (true) {
                val read = it.read(buffer)
                // read returns -1 only at end of stream. A blocking read can run past the time
                // limit before the check below.
                if (read == -1) break
                totalBytes += read
                bytesSinceLast += read
                val currentTime = System.currentTimeMillis()
                val elapsed = currentTime - startTime

                // The first snapshot comes only after PROGRESS_UPDATE_INTERVAL_MS has passed, so
                // downloads shorter than that emit no progress.
                if (shouldEmitProgress(currentTime, lastCallBackTime)) {
                    val stats = progressStats(
                        url = url,
                        totalBytes = totalBytes,
                        elapsedTime = elapsed,
                        bytesSinceLast = bytesSinceLast,
                        intervalMs = currentTime - lastCallBackTime
                    )
                    emit(stats)
                    lastCallBackTime = currentTime
                    bytesSinceLast = 0L
                }

                // Stop once the transfer time limit is reached.
                if (elapsed >= DEFAULT_TRANSFER_LIMIT_MS) break
            }
        }

        // Duration is measured after the stream closes, so it includes the close.
        emitFinalIfValid(
            url = url,
            bytes = totalBytes,
            durationMs = System.currentTimeMillis() - startTime,
            emit = { emit(it) }
        )
    }

    /**
     * Emit a final summary if the transfer meets minimum size/time thresholds.
     */
    suspend fun emitFinalIfValid(
        url: URL,
        bytes: Long,
        durationMs: Long,
        emit: suspend (TransferStats) -> Unit
    ) {
        // Transfers under 10_000 bytes or 100 ms emit no summary.
        if (bytes < MIN_BYTES || durationMs < MIN_DURATION_MS) {
            logger.trace { "Skipped minimal/empty download for $url" }
            return
        }

        // Example: 12_500_000 bytes in 10_000 ms gives (8 * 12_500_000 / 1e6) / 10.0 = 10.0 Mbps.
        val mbps =
            (BITS_PER_BYTE * bytes / BYTES_TO_MEGABITS_DIVISOR) /
                (durationMs / MILLISECONDS_TO_SECONDS_DIVISOR)

        emit(TransferStats(url, bytes, durationMs, mbps))
    }

    // Compute a throughput snapshot using the delta since the last callback.
    fun progressStats(
        url: URL,
        totalBytes: Long,
        elapsedTime: Long,
        bytesSinceLast: Long,
        intervalMs: Long
    ): TransferStats {

        // Example: 250_000 bytes over a 1_000 ms interval gives 2.0 Mbps. A zero interval yields
        // 0.0 rather than dividing by zero.
        val intervalSeconds = intervalMs / MILLISECONDS_TO_SECONDS_DIVISOR
        val mbps = if (intervalSeconds > 0) {
            (BITS_PER_BYTE * bytesSinceLast / BYTES_TO_MEGABITS_DIVISOR) / intervalSeconds
        } else {
            0.0
        }
        return TransferStats(
            url = url,
            bytes = totalBytes,
            durationMs = elapsedTime,
            mbps = mbps
        )
    }

    // Throttle progress callbacks to at most once per second
    fun shouldEmitProgress(now: Long, lastCallBackTime: Long): Boolean =
        now - lastCallBackTime >= PROGRESS_UPDATE_INTERVAL_MS
}
