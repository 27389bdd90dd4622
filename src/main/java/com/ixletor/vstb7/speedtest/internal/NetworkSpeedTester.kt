package com.ixletor.vstb7.speedtest.internal

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.speedtest.internal.model.TransferStats
import com.ixletor.vstb7.speedtest.model.SpeedTestResult
import java.net.InetAddress
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.EventListener
import okhttp3.OkHttpClient

abstract class NetworkSpeedTester {

    val client = OkHttpClient()

    abstract fun singleFileTransferFlow(url: URL, dnsListener: DnsTimingListener): Flow<TransferStats>

    /**
     * Runs the speed test across all provided URLs.
     *
     * The operation is IO-bound and therefore executed internally on [Dispatchers.IO].
     * Callers may invoke this method from any dispatcher (including Main) without
     * performing blocking IO on the main thread.
     *
     * @param urls A list of target URLs to test.
     * @param onProgress A lambda invoked periodically with:
     *   - currentMbps (Double): instantaneous throughput
     *   - elapsedMs (Long): Time since test start
     *   Note: this callback may be invoked from a background thread.
     * @return the aggregated final result upon completion.
     */
    suspend fun measureSpeed(
        urls: List<URL>,
        onProgress: (currentMbps: Double, elapsedMs: Long) -> Unit
    ): SpeedTestResult = withContext(Dispatchers.IO) {
        val perTargetResults = mutableListOf<TransferStats>()
        val dnsTimes = mutableListOf<Long>()
        val testStart = System.currentTimeMillis()
        for (url in urls) {
            val dnsListener = DnsTimingListener()
            // Holds the last emission for this URL. That is the final summary when one was
            // emitted, otherwise the latest progress snapshot.
            var lastStats: TransferStats? = null
            singleFileTransferFlow(url, dnsListener).collect { stats ->
                lastStats = stats
                onProgress(stats.mbps, System.currentTimeMillis() - testStart)
            }
            lastStats?.let { perTargetResults.add(it) }
            // Added for every URL, even when no stats were emitted. A lookup that never ran counts
            // as 0.
            dnsTimes.add(dnsListener.dnsDurationMs())
        }
        // Integer mean that truncates. An empty URL list gives 0.
        val averageDnsTimeMs = if (dnsTimes.isEmpty()) 0L else dnsTimes.sum() / dnsTimes.size
        aggregateResults(perTargetResults, averageDnsTimeMs)
    }


    /**
     * Aggregates results from multiple individual file transfers into a single summary.
     *
     * The aggregated Mbps is calculated as the global average:
     * (Total Bytes Transferred * 8 bits/byte / 10^6 bits/Mbit) / Total Test Duration (seconds).
     *
     * @param perTargetResults List of results for each completed file transfer.
     * @param averageDnsTimeMs the mean of DNS lookup times collected across all targets.
     * @return A [SpeedTestResult] object containing the averaged metrics.
     */
    fun aggregateResults(
        perTargetResults: List<TransferStats>,
        averageDnsTimeMs: Long
    ): SpeedTestResult {
        val totalBytes = perTargetResults.sumOf { it.bytes }
        // Per-target durations are summed, so gaps between targets are excluded. Example: 10 MB in
        // 5 s plus 5 MB in 5 s gives 120 Mbit / 10 s = 12.0 Mbps.
        val totalDuration = perTargetResults.sumOf { it.durationMs }
        val totalDurationSec = totalDuration / MILLISECONDS_TO_SECONDS_DIVISOR
        // An empty list, or durations below 1 ms in total, gives 0.0 instead of dividing by zero.
        val mbps = if (totalDurationSec > 0) {
            (BITS_PER_BYTE * totalBytes / BYTES_TO_MEGABITS_DIVISOR) / totalDurationSec
        } else {
            0.0
        }

        return SpeedTestResult(
            totalMbps = mbps,
            averageDnsTimeMs = averageDnsTimeMs,
            totalDurationMs = totalDuration
        )
    }

    // A DNS listener used to capture timings for DNS resolution calls.
    class DnsTimingListener : EventListener() {
        private var dnsStart: Long = 0
        private var dnsEnd: Long = 0

        fun dnsDurationMs(): Long {
            // dnsEnd stays 0 when OkHttp never reports a dnsEnd for the call, for example when a
            // pooled connection is reused. The result is then 0.
            if (dnsEnd.toInt() == 0) {
                logger.trace { "DNS resolution did not occur for this call, possibly because the result was retrieved from cache." }
                return 0
            }
            logger.trace { "DNS resolution took ${dnsEnd - dnsStart} ms" }
            return dnsEnd - dnsStart
        }

        /**
         * Each lookup overwrites the previous timestamps, so only the latest lookup is measured.
         */
        override fun dnsStart(call: Call, domainName: String) {
            dnsStart = System.currentTimeMillis()
        }

        override fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) {
            dnsEnd = System.currentTimeMillis()
        }
    }

    companion object {

        val logger = FoundationFactory.defaultPlatformFactory().loggerWith {
            tag("NETWORK-SPEED-TEST")
            maxVerboseLevel(Logger.DEFAULT_LOGGER_LEVEL)
        }

        // Timing and buffering constants
        const val DEFAULT_TRANSFER_LIMIT_MS = 15_000L
        /**
         * One read fills at most 64 KiB, which bounds how much data arrives between time checks.
         */
        const val BUFFER_SIZE_BYTES = 64 * 1024
        const val PROGRESS_UPDATE_INTERVAL_MS = 1_000L
        const val MILLISECONDS_TO_SECONDS_DIVISOR = 1_000.0

        // Unit conversion constants
        const val BITS_PER_BYTE = 8
        const val BYTES_TO_MEGABITS_DIVISOR = 1_000_000.0

        // Minimum thresholds to filter out minimal transfers that wouldn't represent meaningful throughput
        const val MIN_BYTES = 10_000L
        const val MIN_DURATION_MS = 100L
    }
}
