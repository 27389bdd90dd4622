/*
 * Keeps the process-wide application session: createInstance builds it around a New Relic
 * reporter, getInstance returns it, and start reports the app launch. Playback sessions made from
 * it share its reporter and listener, so their events carry the same common data.
 */
package com.ixletor.vstb7.analytics.session.app

import com.ixletor.vstb7.analytics.model.ApplicationMetrics
import com.ixletor.vstb7.analytics.model.CommonReportingData
import com.ixletor.vstb7.analytics.provider.newrelic.NewRelicConfiguration
import com.ixletor.vstb7.analytics.provider.newrelic.internal.NewRelicReporter
import com.ixletor.vstb7.analytics.session.AnalyticsSession
import com.ixletor.vstb7.analytics.session.SessionState
import com.ixletor.vstb7.analytics.session.SessionStateListener
import com.ixletor.vstb7.analytics.session.playback.PlaybackSession

/**
 * The application's analytics session: one per process, made by [createInstance]. It reports the
 * application's start and makes a playback session for each playback.
 */
class ApplicationSession private constructor(
    reporter: NewRelicReporter,
    listener: SessionStateListener,
) : AnalyticsSession(reporter, listener) {

    fun start(metrics: ApplicationMetrics) {
        // The listener hears STARTED before the AppStart event is sent.
        moveTo(SessionState.STARTED)
        // ttiMs goes out as a Long attribute beside the common data; a start of 850 ms reports
        // ttiMs 850.
        reporter.report("AppStart", mapOf("ttiMs" to metrics.ttiMs))
    }

    fun createPlaybackSession(): PlaybackSession = PlaybackSession(reporter, listener)

    companion object {
        private lateinit var instance: ApplicationSession

        fun createInstance(
            providerConfig: NewRelicConfiguration,
            sessionListener: SessionStateListener,
            commonReportingData: CommonReportingData,
        ) {
            // A second call replaces the instance; sessions already made from the old one keep the
            // old reporter.
            instance = ApplicationSession(NewRelicReporter(providerConfig, commonReportingData), sessionListener)
        }

        /** Throws UninitializedPropertyAccessException until [createInstance] has run. */
        fun getInstance(): ApplicationSession = instance
    }
}
