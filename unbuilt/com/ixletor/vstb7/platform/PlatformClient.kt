/*
 * Defines the device facts the app reads from the platform, and a Default implementation backed by
 * Build, the secure ANDROID_ID setting and values held in the companion. The companion computes
 * the device type, the highest display resolution tier and a Widevine security level once, when it
 * is first initialized, so later reads of those values are cheap. Only the security level can
 * change later, because each successful MediaDrm query stores its result back. The companion also
 * offers a security policy check, a device capability lookup and a comma-separated list of
 * supported codec names built from MediaCodecList.
 */
package com.ixletor.vstb7.platform

import android.media.MediaCodecList
import android.media.MediaDrm
import android.os.Build
import android.provider.Settings
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.performance.DeviceCapability
import com.ixletor.vstb7.performance.DevicePerformanceClassifier
import com.ixletor.vstb7.platform.internal._PlatformCoreInternals
import com.ixletor.vstb7.platform.util.getDolbySupportedCodecsNames
import com.ixletor.vstb7.security.SecurityPolicy
import com.ixletor.vstb7.security.checkSecurityPolicies
import com.ixletor.vstb7.util.getDeviceType
import java.util.UUID

/**
 * Abstracts application's interactions with the platform
 *
 */
interface PlatformClient {
    /**
     * Gets device vdid
     *
     * @return returns device vdid
     */
    fun getId(): String

    /**
     * Gets device year
     *
     * @return returns device year
     */
    fun getDeviceYear(): String?

    /**
     * Gets the maximum supported display resolution of device
     *
     * @return maximum supported resolution of the device
     */
    fun getDeviceDisplayResolution(): DisplayResolution?

    /**
     * Gets the type of device
     *
     * @return device type
     */
    fun getType(): String

    /**
     * The device manufacturer
     *
     * @return device manufacturer
     */
    fun getDeviceManufacturer(): String?

    /**
     * The device model name
     *
     * @return device model name
     */
    fun getDeviceModelName(): String?

    /**
     * The device model number
     *
     * @return device model number
     */
    fun getDeviceModelNumber(): String?

    /**
     * The device operating system
     *
     * @return device operating system
     */
    fun getDeviceOs(): String?

    /**
     * The device operating system version
     *
     * @return device operating system version
     */
    fun getDeviceOsVersion(): String?

    /**
     * Gets the Widevine DRM security level of device
     *
     * @return Widevine DRM security level of device
     */
    fun getDeviceWidevineDRMSecurityLevel(): String?

    /**
     * Default PlatformClient implementation
     */
    @Suppress("DEPRECATION")
    object Default : PlatformClient {
        // Read fresh on each call through the reflectively found application context.
        override fun getId(): String {
            return Settings.Secure.getString(getApplicationContext().contentResolver, Settings.Secure.ANDROID_ID)
        }

        // Always null in this implementation, as is the model number below.
        override fun getDeviceYear(): String? {
            return null
        }

        // Returns the tier computed once when the companion was initialized, so display changes
        // after that are not seen.
        override fun getDeviceDisplayResolution(): DisplayResolution {
            return displayResolution
        }

        override fun getType(): String {
            return deviceType
        }

        override fun getDeviceManufacturer(): String? {
            return Build.MANUFACTURER
        }

        override fun getDeviceModelName(): String? {
            return Build.MODEL
        }

        override fun getDeviceModelNumber(): String? {
            return null
        }

        override fun getDeviceOs(): String {
            return OS_NAME
        }

        override fun getDeviceOsVersion(): String? {
            return Build.VERSION.RELEASE
        }

        // Uses the cached level and queries MediaDrm again only while the cache is null, for
        // example after the first query failed.
        override fun getDeviceWidevineDRMSecurityLevel(): String? {
            return widevineDRMSecurityLevel ?: getDeviceSecurityLevelForWidevineDRM()
        }
    }

    /**
     * Properties initialize in declaration order on first access, and the display and security
     * level initializers already reach the application context and MediaDrm.
     */
    companion object {
        const val OS_NAME = "Android"
        val deviceType = getDeviceType()
        val displayResolution = computeDeviceMaxSupportedDisplayResolution()

        /**
         * function to see if the platform is secure
         */
        fun isSecure(): Pair<Boolean, String?> {
            val securityValidationResult = checkSecurityPolicies(
                getApplicationContext(),
                SecurityPolicy.CHECK_FOR_ALL_ADDITIONAL_SECURITY_CHECKS
            )
            // The failure's value becomes the second element, so a passing check always gives
            // (true, null).
            return when (securityValidationResult) {
                is Result.Success -> Pair(true, null)
                is Result.Failure -> Pair(false, securityValidationResult.value)
            }
        }

        /**
         * Function to get Device Capabilities
         */
        suspend fun getDeviceCapabilities(): DeviceCapability {
            return DevicePerformanceClassifier.getDeviceCapabilities()
        }

        /**
         * Declared before widevineDRMSecurityLevel because that property's initializer runs the
         * query that opens MediaDrm with this UUID; placed below it, the UUID would still be unset
         * at that point.
         */
        private val WIDEVINE_UUID = UUID(-1301668207276963122L, -6645017420763422227L)

        private const val MEDIA_DRM_PROPERTY_NAME_SECURITY_LEVEL = "securityLevel"
        private const val MEDIA_DRM_PROPERTY_VALUE_SECURITY_LEVEL_L1 = "L1"

        var widevineDRMSecurityLevel: String? = getDeviceSecurityLevelForWidevineDRM()

        /**
         * Function to fetch DRM information from MediaDrm
         */
        fun getDeviceSecurityLevelForWidevineDRM(): String? {
            // Kept outside the try so the finally block can release the MediaDrm even when a later
            // step throws; if the constructor fails, it stays null and nothing is released.
            var mediaDrm: MediaDrm? = null
            var deviceSecurityLevel: String? = null

            try {
                val drm = MediaDrm(WIDEVINE_UUID)
                mediaDrm = drm

                deviceSecurityLevel = drm.getPropertyString(MEDIA_DRM_PROPERTY_NAME_SECURITY_LEVEL)

                // The provisioning request and system ID are read here only to build this trace
                // message.
                _PlatformCoreInternals.logger.trace {
                    buildString {
                        appendLine("** DRM Info Start **")
                        appendLine()
                        appendLine("Widevine Security level : $deviceSecurityLevel ")
                        appendLine("Provisioning request: Request data- ${drm.provisionRequest.data} ")
                        appendLine(" Default URL : ${drm.provisionRequest.defaultUrl}")
                        appendLine("System ID : ${drm.getPropertyString("systemId")}")
                        appendLine()
                        append("** DRM Info End **")
                    }
                }
            } catch (error: Exception) {
                // Any Exception ends here, including an unsupported scheme from the constructor;
                // the method then returns null.
                _PlatformCoreInternals.logger.error { "Exception trying to get DRM Info for Widevine: ${error.javaClass.name} ${error.message}" }
            } finally {
                mediaDrm?.release()
            }
            // Only a non-null result updates the cache, so a failed query never clears a level
            // learned earlier.
            deviceSecurityLevel?.let {
                widevineDRMSecurityLevel = it
            }
            return deviceSecurityLevel
        }

        /**
         * Supported Codecs
         */
        fun getSupportedCodecsString(type: CodecType): String {
            // Unlike the HEVC check, encoders are included here as well as decoders.
            val codecInfos = MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos
            val codecsSet = mutableSetOf<String>()
            for (codecInfo in codecInfos) {
                for (supportedCodec in codecInfo.supportedTypes) {
                    // Keeps only MIME types that start with the prefix held in type.type.
                    if (supportedCodec.startsWith(type.type)) {
                        // Keeps the text after the first slash, so video/avc gives avc, while a
                        // type with no slash gives -1 + 1 = 0 and is kept whole. The set drops
                        // duplicates when several codecs list the same type.
                        val codecName = supportedCodec.substring(supportedCodec.indexOf("/") + 1)
                        codecsSet.add(codecName)
                    }
                }
            }
            // Dolby codec names are merged only for the audio type, after the MediaCodecList
            // names.
            if (type.type == CodecType.AUDIO_CODEC.type) {
                codecsSet.addAll(getDolbySupportedCodecsNames())
            }

            // The set keeps insertion order, and an empty set gives an empty string.
            val supportedCodecs = codecsSet.joinToString(",")
            _PlatformCoreInternals.logger.trace { "Supported Codecs: $supportedCodecs" }
            return supportedCodecs
        }

        /**
         * Runs a fresh MediaDrm query on every call, which also refreshes the cache; a failed
         * query returns null and so gives false.
         */
        fun isWidevineL1SecurityLevelSupported(): Boolean {
            return MEDIA_DRM_PROPERTY_VALUE_SECURITY_LEVEL_L1 == getDeviceSecurityLevelForWidevineDRM()
        }
    }
}
