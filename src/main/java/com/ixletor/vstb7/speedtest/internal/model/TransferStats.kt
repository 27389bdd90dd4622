package com.ixletor.vstb7.speedtest.internal.model

import java.net.URL

/**
 * One file transfer's figures: its URL, the bytes read, the time taken and the throughput in Mbps.
 */
data class TransferStats(val url: URL, val bytes: Long, val durationMs: Long, val mbps: Double)
