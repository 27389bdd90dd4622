package com.news.dallalor

/**
 * TEMPORARY (issue 6, until issue 4's version lands): the analytics settings Flutter passes with
 * configureQuickplay, as strings; an unset one reads as "".
 */
object AnalyticsTokens {
    private val values = mutableMapOf<String, String>()

    fun setFromFlutter(map: Map<String, String>) {
        values.putAll(map)
    }

    fun getAccountToken(): String = values["accountToken"] ?: ""
    fun getEventType(): String = values["eventType"] ?: ""
    fun getApplicationKey(): String = values["applicationKey"] ?: ""
    fun getApplicationId(): String = values["applicationId"] ?: ""
}
