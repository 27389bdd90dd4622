/*
 * Builds the Media3 pieces a player needs for one item: HTTP data source factories for a chosen
 * network stack, a DRM session manager, and a MediaSource or MediaItem for a content URL. Each
 * entry point first looks up a completed download by ID through the download manager. When such a
 * download exists, media reads go through the download cache and the item is limited to the
 * downloaded stream keys. The DRM manager is then put into offline playback mode with the stored
 * key set ID, and the stored license expiry may be shortened to match the remaining playback time.
 * Without a completed download, everything falls back to network loading.
 */
package com.ixletor.vstb7.player.internal.exo.util

import android.content.Context
import android.content.res.Resources
import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.util.UnstableApi
import androidx.media3.common.util.Util
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cronet.CronetDataSource
import androidx.media3.datasource.cronet.CronetUtil
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.dash.DashMediaSource
import androidx.media3.exoplayer.dash.DefaultDashChunkSource
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager
import androidx.media3.exoplayer.drm.DummyExoMediaDrm
import androidx.media3.exoplayer.drm.ExoMediaDrm
import androidx.media3.exoplayer.drm.FrameworkMediaDrm
import androidx.media3.exoplayer.drm.UnsupportedDrmException
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.smoothstreaming.DefaultSsChunkSource
import androidx.media3.exoplayer.smoothstreaming.SsMediaSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.MediaSourceFactory
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.NetworkStack
import com.ixletor.vstb7.player.PlayerAdapter
import com.ixletor.vstb7.player.drm.DRMDelegate
import com.ixletor.vstb7.player.internal.exo.defaultAdapterLogger
import com.ixletor.vstb7.player.internal.exo.drm.ExoHttpMediaDrmDelegate
import com.ixletor.vstb7.player.model.DRMScheme
import com.ixletor.vstb7.player.model.MediaType
import com.ixletor.vstb7.player.offline.DownloadExpiryControllable
import com.ixletor.vstb7.player.offline.DownloadManager
import com.ixletor.vstb7.player.offline.internal.exo.ExoDownloadAdapter
import com.ixletor.vstb7.player.offline.legacy.ExoDownloadManagerAdapter
import com.ixletor.vstb7.player.offline.model.DownloadState
import com.ixletor.vstb7.player.offline.service.internal.DownloadMediaController
import com.ixletor.vstb7.player.offline.util.DownloadUtil
import com.ixletor.vstb7.util.epochTimeToIso8601UTCDate
import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import org.json.JSONException

/**
 * Yields null for a null manager, an uninitialized manager, an unknown ID or a download that is
 * not yet COMPLETED. A JSONException thrown while the download list is read is logged and also
 * yields null.
 */
@UnstableApi
private fun findCompletedDownload(
    downloadID: String,
    downloadManager: DownloadManager?,
    logger: Logger
): ExoDownloadAdapter? {
    try {
        // Comparing to true treats a null manager the same as an uninitialized one, so both reach
        // the warning branch.
        if (downloadManager?.isInitialized == true) {
            // Only a COMPLETED download with the matching ID is returned
            downloadManager
                .allDownloads
                .find {
                    it.id == downloadID
                }?.let {
                    if (it.state == DownloadState.COMPLETED) {
                        // This return leaves the whole function from inside the let lambda. The
                        // cast assumes the manager's entries are ExoDownloadAdapter instances.
                        return it as ExoDownloadAdapter
                    }
                }
        } else {
            logger.warn {
                "downloadManager not in proper state : ${downloadManager?.isInitialized}"
            }
        }
    } catch (e: JSONException) {
        logger.error {
            "Download parsing failed: $e"
        }
    }
    return null
}

/**
 * Only shortens the stored license expiry, never extends it. Example: with 3600 seconds of
 * playback left at now = T ms, the candidate is T + 3,600,000. A stored expiry of T + 7,200,000 is
 * replaced and the download's expiry invalidated, while a stored expiry of T + 1,800,000 is left
 * alone.
 */
@UnstableApi
private fun ExoDownloadAdapter.maybeUpdateDownloadContentLicenseExpiry(
    downloadManager: DownloadExpiryControllable,
    logger: Logger
) {
    val playbackRemainingInSeconds =
        downloadManager.retrievePlaybackRemaining(this.mediaURL)

    val newLicenseExpiryBasedOnPlaybackRemaining =
        System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(playbackRemainingInSeconds)

    logger.info {
        "${DLE_LOGGER_TAG} License expiry based on remaining playback: " + epochTimeToIso8601UTCDate(
            newLicenseExpiryBasedOnPlaybackRemaining
        )
    }

    val currentLicenseExpiry = downloadManager.retrieveLicenseExpiry(this.mediaURL);

    logger.info {
        "${DLE_LOGGER_TAG} Current license expiry: " + epochTimeToIso8601UTCDate(
            currentLicenseExpiry
        )
    }

    // The comparison is strict, so a candidate equal to the stored expiry causes no store and no
    // invalidation.
    if (newLicenseExpiryBasedOnPlaybackRemaining < currentLicenseExpiry) {
        logger.info {
            "${DLE_LOGGER_TAG} Updating current license expiry with : " + epochTimeToIso8601UTCDate(
                newLicenseExpiryBasedOnPlaybackRemaining
            )
        }

        downloadManager.storeLicenseExpiry(
            this.mediaURL,
            newLicenseExpiryBasedOnPlaybackRemaining
        )
        downloadManager.invalidateDownloadExpiry(this)
    }
}

/**
 * NONE maps to null, which makes buildDRMSessionManager return null without building a manager.
 */
private fun getUUIDForDRMScheme(drmScheme: DRMScheme) = when (drmScheme) {
    DRMScheme.NONE -> null
    DRMScheme.WIDEVINE -> C.WIDEVINE_UUID
    DRMScheme.PLAYREADY -> C.PLAYREADY_UUID
    DRMScheme.CLEARKEY -> C.CLEARKEY_UUID
}

/**
 * Unlike createDataSource, this looks up no download; all loading goes through the shared
 * DownloadUtil.dataSourceFactory.
 */
@UnstableApi
fun getMediaSourceFactory(appContext: Context): DefaultMediaSourceFactory {
    return DefaultMediaSourceFactory(appContext)
        .setDataSourceFactory(DownloadUtil.dataSourceFactory)
}

/**
 * Works in four steps: find a completed download, choose cache or network reading, pick a source
 * factory by media type, then build the MediaItem. The default downloadManager is read from
 * DownloadManager.instance at call time. Its as? casts give null when the instance is not of the
 * expected type, and a null manager means the content is treated as not downloaded.
 */
@UnstableApi
fun createDataSource(
    appContext: Context,
    httpDSFactory: HttpDataSource.Factory,
    contentURL: String,
    downloadID: String,
    mediaType: MediaType,
    drmSessionManager: DefaultDrmSessionManager?,
    loadErrorHandlingPolicy: LoadErrorHandlingPolicy,
    downloadManager: DownloadManager? = if (DownloadManager.useDownloadService) {
        DownloadManager.instance as? DownloadMediaController
    } else {
        DownloadManager.instance as? ExoDownloadManagerAdapter
    },
    logger: Logger,
    targetLiveOffsetMs: Long? = null,
    minPlaybackSpeed: Float? = null,
    maxPlaybackSpeed: Float? = null,
    minLiveStartPositionMs: Long? = null,
    mediaMetadata: MediaMetadata? = null,
    mediaId: String? = null,
): MediaSource {
    // Looked up once here and reused both for choosing the data source and, below, for stream keys
    // and license expiry.
    val download = findCompletedDownload(downloadID, downloadManager, logger)

    val dataSourceFactory =
        checkAndWrapCacheDataSource(appContext, downloadManager, download, httpDSFactory, logger)

    // DefaultDataSource.Factory serves local schemes such as file, asset and content itself and
    // hands http and https URIs to dataSourceFactory.
    val updatedMDSFDataSourceFactory = DefaultDataSource.Factory(
        appContext,
        dataSourceFactory,
    )

    // Built from the same inputs as the factory above; it is passed as the manifest data source
    // factory in the SmoothStreaming and DASH branches.
    val updatedDataSourceFactory = DefaultDataSource.Factory(appContext, dataSourceFactory)

    val factory: MediaSourceFactory = when (mediaType) {
        MediaType.SMOOTH_STREAMING -> SsMediaSource.Factory(
            DefaultSsChunkSource.Factory(updatedMDSFDataSourceFactory),
            updatedDataSourceFactory
        ).setLoadErrorHandlingPolicy(loadErrorHandlingPolicy)

        MediaType.HLS -> HlsMediaSource.Factory(updatedMDSFDataSourceFactory)
            .setLoadErrorHandlingPolicy(loadErrorHandlingPolicy)

        // When minLiveStartPositionMs is set, it is converted to microseconds for the DASH
        // factory, e.g. 30,000 ms becomes 30,000,000 µs. Otherwise the factory keeps its default
        // minimum live start position.
        MediaType.DASH -> minLiveStartPositionMs?.let { startWindowDuration ->
            DashMediaSource.Factory(
                DefaultDashChunkSource.Factory(updatedMDSFDataSourceFactory),
                updatedDataSourceFactory
            )
                .setLoadErrorHandlingPolicy(loadErrorHandlingPolicy)
                .setMinLiveStartPositionUs(Util.msToUs(startWindowDuration))
        } ?: run {
            DashMediaSource.Factory(
                DefaultDashChunkSource.Factory(updatedMDSFDataSourceFactory),
                updatedDataSourceFactory
            )
                .setLoadErrorHandlingPolicy(loadErrorHandlingPolicy)
        }

        MediaType.OTHER -> ProgressiveMediaSource.Factory(updatedMDSFDataSourceFactory)
            .setLoadErrorHandlingPolicy(loadErrorHandlingPolicy)
    }

    logger.trace { "Choosing $factory as MediaSourceFactory for creating Datasource" }
    // The lambda ignores its MediaItem argument and always returns this one manager. With null, no
    // provider is set and the factory keeps its own default.
    if (drmSessionManager != null) {
        factory.setDrmSessionManagerProvider {
            drmSessionManager
        }
    }

    val mediaItem = MediaItem.Builder().setUri(Uri.parse(contentURL))
        .also { mediaItemBuilder ->
            download?.let { keySet ->
                mediaItemBuilder.setStreamKeys(keySet.download.request.streamKeys)

                downloadManager?.let {
                    keySet.maybeUpdateDownloadContentLicenseExpiry(it, logger)
                }
            }

            mediaMetadata?.let {
                mediaItemBuilder.setMediaMetadata(it)
            }
            mediaItemBuilder.setMimeType(mediaType.getExoMimeType())
            mediaId?.let { mediaItemBuilder.setMediaId(it) }
            // Missing values become C.TIME_UNSET or C.RATE_UNSET, which leaves that field of the
            // live configuration unset.
            mediaItemBuilder.setLiveConfiguration(
                MediaItem.LiveConfiguration.Builder()
                    .setTargetOffsetMs(targetLiveOffsetMs ?: C.TIME_UNSET)
                    .setMinPlaybackSpeed(minPlaybackSpeed ?: C.RATE_UNSET)
                    .setMaxPlaybackSpeed(maxPlaybackSpeed ?: C.RATE_UNSET)
                    .build()
            )
        }.build()
    // The DRM provider and error policy were set on the factory before this call, so they apply to
    // the returned source.
    return factory.createMediaSource(mediaItem)
}

/**
 * Returns the HTTP factory unchanged unless both a manager and a completed download are present;
 * only then is a cache-reading factory built.
 */
@UnstableApi
private fun checkAndWrapCacheDataSource(
    appContext: Context,
    downloadManager: DownloadManager?,
    downloadAdapter: ExoDownloadAdapter?,
    httpDSFactory: DataSource.Factory,
    logger: Logger
): DataSource.Factory {
    if (downloadManager == null || downloadAdapter == null) {
        logger.info {
            "Choosing HTTP DataSource Factory for caching"
        }
        return httpDSFactory
    }
    logger.info {
        "Choosing Read Only Cache DataSource Factory for caching"
    }
    // Data already in the download cache is read from it, and anything missing is fetched through
    // the HTTP factory without being written to the cache. FLAG_IGNORE_CACHE_ON_ERROR makes a cache
    // read error fall through to the network instead of failing playback.
    return CacheDataSource.Factory().apply {
        setCache(DownloadUtil.downloadCache)
        setCacheWriteDataSinkFactory(null)
        setUpstreamDataSourceFactory(
            DefaultDataSource.Factory(
                appContext,
                httpDSFactory
            )
        )
        setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
    }
}

/**
 * Returns null for DRMScheme.NONE, and logs any UnsupportedDrmException raised in the try block
 * before also returning null. License requests go through ExoHttpMediaDrmDelegate, whose HTTP
 * factory sets only the user agent. A completed download with a non-empty key set ID switches the
 * manager to offline playback.
 */
@UnstableApi
fun buildDRMSessionManager(
    appContext: Context,
    contentURL: String,
    drmScheme: DRMScheme,
    licenseURL: String,
    downloadID: String,
    drmRequestDelegate: DRMDelegate,
    downloadManager: DownloadManager? =
        if (DownloadManager.useDownloadService) {
            // Chosen the same way as the default in createDataSource; a null manager skips the
            // offline key lookup.
            DownloadManager.instance as? DownloadMediaController
        } else {
            DownloadManager.instance as? ExoDownloadManagerAdapter
        },
    logger: Logger,
    listener: PlayerAdapter.Listener? = null,
    userAgent: String? = null
): DefaultDrmSessionManager? {
    try {
        val uuid = getUUIDForDRMScheme(drmScheme) ?: return null
        val drmCallback = ExoHttpMediaDrmDelegate(
            contentURL = contentURL,
            licenseURL = licenseURL,
            httpDataSourceFactory = DefaultHttpDataSource.Factory().setUserAgent(userAgent),
            requestDelegate = drmRequestDelegate,
            listener = listener
        )

        // When maybeForceWidevineL3 returns true, MediaDrm instances come from a provider that
        // sets the security level to L3; otherwise the framework default provider is used.
        val exoMediaDrmProvider =
            if (appContext.maybeForceWidevineL3(logger)) {
                forceWidevineSecurityLevelToL3()
            } else {
                FrameworkMediaDrm.DEFAULT_PROVIDER
            }

        // Multi-session is off, and clear samples may play before keys have been loaded.
        val drmSessionManager =
            DefaultDrmSessionManager.Builder()
                .setUuidAndExoMediaDrmProvider(uuid, exoMediaDrmProvider)
                .setMultiSession(false)
                .setPlayClearSamplesWithoutKeys(true)
                // DRM sessions are also used for clear video and audio tracks
                .setUseDrmSessionsForClearContent(C.TRACK_TYPE_VIDEO, C.TRACK_TYPE_AUDIO)
                .build(drmCallback)

        downloadManager?.let { manager ->
            findCompletedDownload(
                downloadID = downloadID,
                downloadManager = manager,
                logger = logger
            )?.let { downloadAdapter ->

                if (downloadAdapter.keySetID.isNotEmpty()) {
                    logger.debug {
                        "Choosing DRMSession with valid keySetIDs"
                    }
                    // MODE_PLAYBACK with the stored key set ID makes sessions use the offline
                    // license. With an empty key set ID the mode stays at its default, and
                    // licenses are fetched through drmCallback.
                    drmSessionManager.setMode(DefaultDrmSessionManager.MODE_PLAYBACK, downloadAdapter.keySetID)
                }
            }
        }
        return drmSessionManager
    } catch (e: UnsupportedDrmException) {
        logger.error { "$e" }
    }
    return null
}

// Provides a Widevine MediaDrm forced to security level L3, falling back to a dummy MediaDrm
@UnstableApi
private fun forceWidevineSecurityLevelToL3(): ExoMediaDrm.Provider {
    // The UUID comes from the session manager. The property is set right after the MediaDrm is
    // created, before any session is opened on it.
    return ExoMediaDrm.Provider { uuid ->
        try {
            val mediaDrm = FrameworkMediaDrm.newInstance(uuid)
            mediaDrm.setPropertyString(MEDIA_DRM_SECURITY_LEVEL_PROPERTY_NAME, MEDIA_DRM_WIDEVINE_SECURITY_LEVEL_L3)
            mediaDrm
        } catch (e: UnsupportedDrmException) {
            DummyExoMediaDrm()
        }
    }
}

/**
 * getIdentifier returns 0 when the system has no config_os_brand resource. getString(0) then
 * throws Resources.NotFoundException, which is logged and read as false.
 */
private fun Context.maybeForceWidevineL3(logger: Logger): Boolean {
    return try {
        // True when the system OS brand is "harmony"
        getString(Resources.getSystem().getIdentifier("config_os_brand", "string", "android")) == "harmony"
    } catch (e: Resources.NotFoundException) {
        logger.error { "${e.message} not found." }
        false
    }
}

/**
 * Prefix for the license expiry log lines written by maybeUpdateDownloadContentLicenseExpiry.
 */
private const val DLE_LOGGER_TAG = "DUAL LICENSE EXPIRY: "
/**
 * Created once, when this file's top-level properties are initialized, not once per factory.
 */
private val cronetCallbackExecutor = Executors.newSingleThreadExecutor()
/**
 * Property name passed to setPropertyString in forceWidevineSecurityLevelToL3.
 */
@UnstableApi
private const val MEDIA_DRM_SECURITY_LEVEL_PROPERTY_NAME = "securityLevel"
/**
 * Value written to the securityLevel property by forceWidevineSecurityLevelToL3.
 */
@UnstableApi
private const val MEDIA_DRM_WIDEVINE_SECURITY_LEVEL_L3 = "L3"

/**
 * Returns an HTTP factory for the chosen stack with the given timeouts and user agent.
 * customHeaders become default request properties sent with each request, and null adds none.
 * CRONET_GPS falls back to the BUILT_IN setup when no Cronet engine can be built.
 */
@UnstableApi
fun createHttpDataSourceFactory(
    appContext: Context,
    networkStack: NetworkStack,
    connectTimeoutMs: Int,
    readTimeoutMs: Int,
    userAgent: String?,
    customHeaders:Map<String,String>?
): HttpDataSource.Factory {
    return when (networkStack) {
        NetworkStack.BUILT_IN -> {
            defaultAdapterLogger.trace { "Choosing Default Data source factory" }
            // Each call here installs a new process-wide CookieHandler, which replaces any
            // previous handler and the cookies it held. ACCEPT_ORIGINAL_SERVER accepts cookies
            // only from the server that set them.
            val cookieManager = CookieManager()
            cookieManager.cookiePolicy = CookiePolicy.ACCEPT_ORIGINAL_SERVER
            CookieHandler.setDefault(cookieManager)
            DefaultHttpDataSource.Factory()
                .setUserAgent(userAgent)
                .setConnectTimeoutMs(connectTimeoutMs)
                .setReadTimeoutMs(readTimeoutMs)
                .also {
                    customHeaders?.let { customPropertiesMap ->
                        it.setDefaultRequestProperties(customPropertiesMap)
                    }
                }
        }
        NetworkStack.OK_HTTP -> {
            defaultAdapterLogger.trace { "Choosing OK HTTP Data source factory" }
            // A new OkHttpClient is built on each call with its own timeouts. It does not read the
            // default CookieHandler installed by the other branches.
            OkHttpDataSource.Factory(
                OkHttpClient.Builder()
                    .connectTimeout(connectTimeoutMs.toLong(), TimeUnit.MILLISECONDS)
                    .readTimeout(readTimeoutMs.toLong(), TimeUnit.MILLISECONDS)
                    .build()
            )
                .setUserAgent(userAgent)
                .also {
                    customHeaders?.let { customPropertiesMap ->
                        it.setDefaultRequestProperties(customPropertiesMap)
                    }
                }
        }
        NetworkStack.CRONET_GPS -> {
            defaultAdapterLogger.trace { "Choosing Cronet Data source factory" }
            // buildCronetEngine returns null when no Cronet provider is available on the device,
            // which leads to the fallback below.
            val cronetEngine = CronetUtil.buildCronetEngine(appContext)
            if (cronetEngine != null) {
                // Every factory shares one single-thread executor for Cronet callbacks.
                CronetDataSource.Factory(cronetEngine, cronetCallbackExecutor)
                    .setUserAgent(userAgent)
                    .setConnectionTimeoutMs(connectTimeoutMs)
                    .setReadTimeoutMs(readTimeoutMs)
                    .also {
                        customHeaders?.let { customPropertiesMap ->
                            it.setDefaultRequestProperties(customPropertiesMap)
                        }
                    }
            } else {
                defaultAdapterLogger.error { "CronetEngine instantiation failed" }
                defaultAdapterLogger.trace { "Choosing Default Data source factory" }
                val cookieManager = CookieManager()
                cookieManager.cookiePolicy = CookiePolicy.ACCEPT_ORIGINAL_SERVER
                CookieHandler.setDefault(cookieManager)
                DefaultHttpDataSource.Factory()
                    .setUserAgent(userAgent)
                    .setConnectTimeoutMs(connectTimeoutMs)
                    .setReadTimeoutMs(readTimeoutMs)
                    .also {
                        customHeaders?.let { customPropertiesMap ->
                            it.setDefaultRequestProperties(customPropertiesMap)
                        }
                    }
            }
        }
    }
}

/**
 * Builds the MediaItem from the stored download request of a completed download, or returns null
 * when findCompletedDownload finds none. The default manager is chosen the same way as in
 * createDataSource.
 */
@UnstableApi
fun createDownloadMediaItem(
    downloadID: String,
    downloadManager: DownloadManager? =
        if (DownloadManager.useDownloadService) {
            DownloadManager.instance as? DownloadMediaController
        } else {
            DownloadManager.instance as? ExoDownloadManagerAdapter
        },
    logger: Logger
): MediaItem? {
    return findCompletedDownload(downloadID, downloadManager, logger)?.download?.request?.toMediaItem()
}
