/*
 * Carries the application and device facts attached to every analytics event, and flattens them
 * into one attribute map for reporting.
 */
package com.ixletor.vstb7.analytics.model

/**
 * What every analytics event carries: the application and the device it runs on.
 */
data class CommonReportingData(
    val application: Application,
    val device: Device,
) {
    /**
     * listOfNotNull drops the optional fields that are null, so their keys are absent rather than
     * null, and enums go in by name. For example, an application without environment, userId, id
     * or key, on a device with an id, gives six entries.
     */
    fun toAttributes(): Map<String, Any> = listOfNotNull(
        "appName" to application.name,
        "appVersion" to application.version,
        "appBuild" to application.buildNumber,
        application.environment?.let { "appEnvironment" to it },
        application.userId?.let { "userId" to it },
        application.id?.let { "appId" to it },
        application.key?.let { "appKey" to it },
        "platformType" to device.platformType.name,
        "platformName" to device.platformName.name,
        device.deviceId?.let { "deviceId" to it },
    ).toMap()
}

data class Application(
    val name: String,
    val version: String,
    val buildNumber: String,
    val environment: String?,
    val userId: String?,
    val id: String?,
    val key: String?,
)

data class Device(
    val platformType: PlatformType,
    val platformName: PlatformName,
    val deviceId: String?,
)

enum class PlatformType { APP }

enum class PlatformName { ANDROID_MOBILE }
