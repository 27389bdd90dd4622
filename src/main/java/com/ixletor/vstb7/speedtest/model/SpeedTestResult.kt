package com.ixletor.vstb7.speedtest.model

/**
 * A speed test's result: the throughput over all transfers, the mean DNS lookup time and the summed
 * transfer time.
 */
data class SpeedTestResult(val totalMbps: Double, val averageDnsTimeMs: Long, val totalDurationMs: Long)
