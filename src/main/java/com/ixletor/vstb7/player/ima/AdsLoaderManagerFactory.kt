package com.ixletor.vstb7.player.ima

import android.content.Context
import androidx.media3.common.util.UnstableApi
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Manages IMA SDK initialization and configuration.
 */
@UnstableApi
object AdsLoaderManagerFactory {
    private const val PLAYER_TYPE = "ExoPlayer"
    private const val PLAYER_VERSION = "Media3-1.8.0"
    private val sdkInitialized = AtomicBoolean(false)

    val sdkFactory: ImaSdkFactory by lazy { ImaSdkFactory.getInstance() }
    val sdkSettings: ImaSdkSettings by lazy {
        sdkFactory.createImaSdkSettings().apply {
            playerType = PLAYER_TYPE
            playerVersion = PLAYER_VERSION
            isDebugMode = false
        }
    }

    /**
     * Initializes the IMA SDK once; subsequent calls are ignored.
     *
     * @param context A context whose application context is used for initialization.
     */
    fun initializeImaSdk(context: Context) {
        // The flag is set before initialize runs, so concurrent callers cannot both initialize,
        // and a second call is ignored even while the first is still in progress.
        if (sdkInitialized.compareAndSet(false, true)) {
            // Only the application context reaches the SDK, so a short-lived context such as an
            // Activity is never passed on.
            sdkFactory.initialize(context.applicationContext, sdkSettings)
            defaultPlayerLogger.info { "IMA SDK initialized successfully." }
        } else {
            defaultPlayerLogger.warn { "IMA SDK already initialized. Ignoring subsequent call." }
        }
    }

    /**
     * Checks if the IMA SDK has been initialized.
     *
     * @return True if initialized, false otherwise.
     */
    fun isSdkInitialized(): Boolean = sdkInitialized.get()

}
