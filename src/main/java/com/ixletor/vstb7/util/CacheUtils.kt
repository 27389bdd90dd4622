package com.ixletor.vstb7.util

import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.os.storage.StorageManager
import com.ixletor.vstb7.internal.FoundationInternals
import java.io.File
import java.util.UUID

/**
 * Calculate disk cache directory, preferring the external cache directory unless external storage is unmounted and removable.
 */
internal fun computeDiskCacheDir(applicationContext: Context, directory: String): File {
    // External cache is used unless storage is both unmounted and removable, or it has no
    // external cache directory.
    val cachePath = if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState() ||
        !Environment.isExternalStorageRemovable()
    ) {
        applicationContext.externalCacheDir?.path ?: applicationContext.cacheDir.path
    } else {
        applicationContext.cacheDir.path
    }

    val diskCacheDirectory = File(cachePath + File.separator + directory)
    // The result of mkdirs is ignored, so an already existing directory is returned as is.
    diskCacheDirectory.mkdirs()
    return diskCacheDirectory
}

/**
 * Fetch the quota assigned by the storage api for the cache/parent directory.
 */
internal fun getCacheQuota(applicationContext: Context, diskCacheDir: File): Long? {
    return try {
        // Cache quota queries through StorageManager are available only from API level 26.
        val cacheQuota =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val storageManager =
                    applicationContext.getSystemService(StorageManager::class.java)!!
                // getUuidForPath throws IOException for a path on an unknown volume; the catch
                // below turns that into null.
                val appSpecificInternalDirUuid: UUID =
                    storageManager.getUuidForPath(diskCacheDir)
                storageManager.getCacheQuotaBytes(appSpecificInternalDirUuid)
            } else {
                // Below API 26 the free space of the filesystem stands in for the quota, e.g.
                // 4096-byte blocks * 1000 available = 4,096,000 bytes.
                val stats = StatFs(diskCacheDir.path)
                stats.blockSizeLong * stats.availableBlocksLong
            }
        FoundationInternals.getLogger().trace { "Cache Quota: $cacheQuota" }
        cacheQuota
    } catch (ex: Exception) {
        FoundationInternals.getLogger().trace { ex.toString() }
        null
    }
}
