/*
 * Every accessor reads AnalyticsTokens at call time, so values follow the latest setFromFlutter.
 * AuthorizationManager captures them once, when it is built, and a missing key gives "".
 */
package com.news.dallalor

/**
 * The video platform settings among the stored configureQuickplay values.
 */
class AuthorizationConfig {

    fun clientId(): String = AnalyticsTokens.value("clientId")

    fun clientSecret(): String = AnalyticsTokens.value("clientSecret")

    fun tokenEndpoint(): String = AnalyticsTokens.value("tokenEndpoint")

    fun contentAuthorizationEndpoint(): String = AnalyticsTokens.value("contentAuthEndpoint")

    fun heartbeatEndpoint(): String = AnalyticsTokens.value("heartbeatEndpoint")

    /** The heartbeat's custom id; null when none is configured. */
    fun customId(): String? = AnalyticsTokens.value("customId").ifEmpty { null }

    fun appGuid(): String = AnalyticsTokens.value("appGuid")
}
