/*
 * Holds Flutter's configuration strings in one process-wide map, which AuthorizationConfig reads
 * too. The accessors only look up fixed keys.
 */
package com.news.dallalor

/**
 * The QuickPlay settings Flutter sends with configureQuickplay, as the strings it passed (keys in
 * README). AuthorizationConfig reads the platform ones.
 */
object AnalyticsTokens {

    /**
     * The map is replaced whole, not merged, so a key missing from a later map reads as "".
     */
    private var values: Map<String, String> = emptyMap()

    fun setFromFlutter(tokens: Map<String, String>) {
        values = tokens
    }

    /** The stored value of [key], "" when Flutter sent none. */
    fun value(key: String): String = values[key] ?: ""

    fun appName(): String = value("appName")

    fun appStoreUrl(): String = value("appStoreUrl")

    /**
     * Only the exact string "true" counts; "TRUE" or "1" read as false.
     */
    fun isLimitAdTrackingEnabled(): Boolean = value("limitAdTracking") == "true"

    fun getApplicationKey(): String = value("applicationKey")

    fun getApplicationId(): String = value("applicationId")

    fun getAccountToken(): String = value("accountToken")

    fun getEventType(): String = value("eventType")
}
