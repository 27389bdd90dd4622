package com.ixletor.vstb7.analytics.provider.newrelic

import android.app.Application

/**
 * Where the analytics sessions report: New Relic, for the account [accountToken]. The events are
 * recorded as New Relic custom events whose event type is [applicationToken].
 */
class NewRelicConfiguration(
    val accountToken: String,
    val applicationToken: String,
    val context: Application,
)
