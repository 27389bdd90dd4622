package com.ixletor.vstb7.analytics.model

/** The application's start: [ttiMs] is its time to interactive, in milliseconds. */
data class ApplicationMetrics(val ttiMs: Long)
