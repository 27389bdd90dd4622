/*
 * Sends each analytics event to the New Relic agent as a custom event typed by the configured
 * application token.
 */
package com.ixletor.vstb7.analytics.provider.newrelic.internal

import com.ixletor.vstb7.analytics.model.CommonReportingData
import com.ixletor.vstb7.analytics.provider.newrelic.NewRelicConfiguration
import com.newrelic.agent.android.NewRelic

/**
 * Hands the sessions' events to the New Relic agent as custom events of the configured event type,
 * each with the common reporting data and its own name under "name".
 */
internal class NewRelicReporter(
    private val configuration: NewRelicConfiguration,
    private val commonReportingData: CommonReportingData,
) {
    fun report(eventName: String, attributes: Map<String, Any>) {
        NewRelic.recordCustomEvent(
            configuration.applicationToken,
            commonReportingData.toAttributes() + attributes + ("name" to eventName),
        )
    }
}
