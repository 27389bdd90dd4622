/*
 * Keeps images as files in a thumbnails cache directory, naming each file after a hex digest of
 * its image URL so that lookups can find it by name prefix. The constructor sets a size budget in
 * KB from the storage quota, and each add checks the directory's current total against that
 * budget. If there is room, an add creates the file at once, writes its bytes in a coroutine on
 * the IO dispatcher, and returns true before the write has finished. Reads list the directory on
 * the caller's thread and use the first file whose name starts with the key, while removeAll
 * empties the directory and recreates it.
 */
package com.ixletor.vstb7.cache.internal

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.ixletor.vstb7.cache.BitmapInfo
import com.ixletor.vstb7.internal.FoundationInternals
import com.ixletor.vstb7.util.computeDiskCacheDir
import com.ixletor.vstb7.util.getCacheQuota
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.math.BigInteger
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import kotlin.properties.Delegates
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The DiskImageCache class is using kotlin coroutine.. All write operation happens on IO dispatcher.
 * Read operation on this cache cannot be done on coroutine and assumption is that client is running read operation on IO dispatcher
 *
 */
internal class DiskImageCache(
    private val applicationContext: Context,
    private val diskSpaceUsage: Int?
) {
    class Config {
        companion object {
            /**
             * Used as a divisor rather than a percentage, so the default budget is the quota in KB
             * divided by 2.
             */
            const val DEFAULT_DISK_SPACE_USAGE = 2
            /**
             * The scale for diskSpaceUsage: the value is clamped to it and then divided by it, so
             * 100 means the whole quota.
             */
            const val MAX_DISK_SPACE_USAGE_FACTOR: Int = 100
            const val DISK_CACHE_THUMBNAIL_SUBDIR = "thumbnails"
            const val GENERATE_CACHE_KEY_ALGORITHM = "MD5"
            const val RADIX = 16
        }
    }

    /**
     * Assigned once in init; every add, read and removeAll works on the files listed here.
     */
    private lateinit var diskCacheDir: File
    /**
     * Stays unset when getCacheQuota returns null; hasFreeSpace then finds no space.
     */
    private var initialCacheSizeKB: Int by Delegates.notNull()
    // Swallows failures of the background writes; a failed write deletes its file
    private val errorHandler = CoroutineExceptionHandler { _, _ -> }
    /**
     * SupervisorJob keeps one failed write from cancelling the scope, so later writes can still be
     * launched.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO + errorHandler)

    init {
        initializeDiskCache()
    }

    private fun generateCacheKey(imageUrl: String): String {
        // BigInteger(1, …) reads the digest as a positive number, so no minus sign appears;
        // leading zero digits are dropped, so a key can be shorter than 32 hex characters.
        return BigInteger(1, MessageDigest.getInstance(Config.GENERATE_CACHE_KEY_ALGORITHM).digest(imageUrl.toByteArray(StandardCharsets.UTF_8))).toString(Config.RADIX)
    }

    /**
     * Compares the remaining budget with the space needed; e.g. a budget of 1000 KB, 900 KB in
     * files and 150 KB required gives 100 < 150, so it returns false.
     */
    @SuppressLint("NewApi")
    private fun hasFreeSpace(requiredStorageSpaceKB: Long): Boolean {
        var freeSpaceAvailable = false
        try {
            // listFiles returns null when the directory is missing or cannot be read; that case
            // counts as 0 bytes used.
            val totalNumBytes = diskCacheDir.listFiles()?.sumOf { file ->
                val fileSize = file.length()
                FoundationInternals.getLogger().trace { "File size in bytes: $fileSize" }
                fileSize
            } ?: 0L
            // The byte total is divided only after summing, so many small files are not each
            // rounded down to 0 KB.
            val totalNumKB = totalNumBytes / 1024
            if (initialCacheSizeKB - totalNumKB >= requiredStorageSpaceKB) {
                freeSpaceAvailable = true
            }
        } catch (io: IOException) {
            FoundationInternals.getLogger().trace { io.toString() }
        } catch (unset: IllegalStateException) {
            FoundationInternals.getLogger().trace { unset.toString() }
        }
        return freeSpaceAvailable
    }

    private fun initializeDiskCache() {
        diskCacheDir = computeDiskCacheDir(applicationContext, Config.DISK_CACHE_THUMBNAIL_SUBDIR)
        val cacheSize = getCacheQuota(applicationContext, diskCacheDir)
        if (cacheSize != null) {
            // The value is widened to Long before dividing; e.g. a quota of 200,000,000 bytes
            // gives 195312 KB, and the default budget is then 97656 KB.
            val totalNumKB = (cacheSize.toLong() / 1024).toInt()
            initialCacheSizeKB = when (diskSpaceUsage) {
                null -> totalNumKB / Config.DEFAULT_DISK_SPACE_USAGE // Consume half of the available disk space by default if no percentage value is passed.
                else -> {
                    if (diskSpaceUsage > 0) {
                        // The percentage of the quota, at most all of it, e.g. 25 gives a quarter
                        // and 75 three quarters.
                        (totalNumKB.toLong() * diskSpaceUsage.coerceAtMost(Config.MAX_DISK_SPACE_USAGE_FACTOR) / Config.MAX_DISK_SPACE_USAGE_FACTOR).toInt() // Honor the percentage passed in the diskSpaceUsage constraint.
                    } else {
                        totalNumKB / Config.DEFAULT_DISK_SPACE_USAGE // Uses default value of half the available disk space if the percentage value passed is not positive.
                    }
                }
            }
            FoundationInternals.getLogger().trace { "Initial Disk Cache Size (KB): $initialCacheSizeKB" }
        } else {
            FoundationInternals.getLogger().trace { "Failed to initialize DiskImageCache" }
        }
    }

    fun addBitmapImage(imageUrl: String, bitmapInfo: BitmapInfo): Boolean {
        val filename = generateCacheKey(imageUrl)
        // byteCount is the bitmap's uncompressed in-memory size, not the size of the PNG file; a
        // bitmap under 1024 bytes needs 0 KB here.
        val requiredStorageSpaceKB = (bitmapInfo.bitmap.byteCount / 1024).toLong()
        var addSuccessful = false
        try {
            if (hasFreeSpace(requiredStorageSpaceKB)) {
                // As in addJPEGImage, a file with the same prefix counts as already cached.
                if (diskCacheDir.listFiles()?.any { it.name.startsWith(filename) } == true) return true
                // createTempFile puts a random part and a ".tmp" suffix after the key, which is
                // why all lookups match by prefix and not by exact name.
                val imageFile = File.createTempFile(filename, null, diskCacheDir)
                // The launch returns at once, so this method does not wait for the PNG bytes to
                // reach disk.
                coroutineScope.launch {
                    imageFile.outputStream().use { stream ->
                        bitmapInfo.bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
                    }
                }.invokeOnCompletion { failure -> if (failure != null) imageFile.delete() }
                // True here means the file was created and its write was scheduled.
                addSuccessful = true
            } else {
                FoundationInternals.getLogger().trace { "Not enough space to cache an image with URL: $imageUrl" }
            }
        } catch (io: IOException) {
            FoundationInternals.getLogger().trace { io.toString() }
        }
        return addSuccessful
    }

    fun addJPEGImage(imageUrl: String, image: ByteArray): Boolean {
        val filename = generateCacheKey(imageUrl)
        // Sizes are rounded down to whole KB, so an image under 1024 bytes needs 0 KB of free
        // space.
        val requiredStorageSpaceKB = (image.size / 1024).toLong()
        var addSuccessful = false
        try {
            if (hasFreeSpace(requiredStorageSpaceKB)) {
                // forEach is inline, so the return inside the lambda leaves addJPEGImage with
                // true.
                diskCacheDir.listFiles()?.forEach {
                    if (it.name.startsWith(filename)) {
                        FoundationInternals.getLogger().trace { "Image $imageUrl already in cache" }
                        return true
                    }
                }
                val file = File.createTempFile(filename, null, diskCacheDir)
                coroutineScope.launch {
                    // Overwrites the empty file created above with the raw JPEG bytes.
                    file.writeBytes(image)
                }.invokeOnCompletion { failure -> if (failure != null) file.delete() }
                addSuccessful = true
            } else {
                FoundationInternals.getLogger().error { "Not enough space to cache an image with URL: $imageUrl" }
            }
        } catch (io: IOException) {
            FoundationInternals.getLogger().trace { io.toString() }
        }
        return addSuccessful
    }

    fun getBitmapImage(imageUrl: String): Bitmap? {
        val filename = generateCacheKey(imageUrl)
        var bitmap: Bitmap? = null
        try {
            val files = diskCacheDir.listFiles()
            if (files != null) {
                if (files.isNotEmpty()) {
                    // decodeStream gives null when the file cannot be decoded, and that result is
                    // logged the same way as a missing file; use closes the stream in both cases.
                    bitmap = files.find { file -> file.name.startsWith(filename) }?.let { file -> FileInputStream(file).use { stream -> BitmapFactory.decodeStream(stream) } }
                    if (bitmap == null) {
                        FoundationInternals.getLogger().trace { "No Image corresponding to $imageUrl found in the cache" }
                    }
                } else {
                    FoundationInternals.getLogger().trace { "No Image corresponding to $imageUrl found in the cache" }
                }
                // Only a decoded bitmap returns here; every other path falls through to the log
                // line below.
                if (bitmap != null) {
                    return bitmap
                }
            }
            FoundationInternals.getLogger().trace { "No Image corresponding to $imageUrl found in the cache" }
        } catch (io: IOException) {
            FoundationInternals.getLogger().trace { io.toString() }
        }
        return bitmap
    }

    /**
     * Returns the path of the thumbnail if available on disk.
     * @param imageUrl Url for which thumbnail is being searched.
     * @return Path of the thumbnail on disk, if found else null.
     */
    fun getImagePath(imageUrl: String): String? {
        val filename = generateCacheKey(imageUrl)
        // This listing comes before the try block, so only the search below runs inside it.
        val files = diskCacheDir.listFiles()
        try {
            if (files != null) {
                var imagePath: String? = null
                if (files.isNotEmpty()) {
                    // If more than one file starts with the key, the order from listFiles decides
                    // which one is used.
                    imagePath = files.find { file -> file.name.startsWith(filename) }?.absolutePath
                    if (imagePath == null) {
                        FoundationInternals.getLogger().trace { "No Image corresponding to $imageUrl found in the cache" }
                    }
                } else {
                    FoundationInternals.getLogger().trace { "No Image corresponding to $imageUrl found in the cache" }
                }
                if (imagePath != null) {
                    return imagePath
                }
            }
            FoundationInternals.getLogger().trace { "No Image corresponding to $imageUrl found in the cache" }
        } catch (io: IOException) {
            FoundationInternals.getLogger().trace { io.toString() }
        }
        return null
    }

    fun getJPEGImage(imageUrl: String): ByteArray? {
        var byteArrayImage: ByteArray? = null
        val filename = generateCacheKey(imageUrl)
        try {
            val files = diskCacheDir.listFiles()
            if (files != null) {
                if (files.isNotEmpty()) {
                    // readBytes loads the whole file into memory; a read failure is caught below
                    // and gives null.
                    byteArrayImage = files.find { file -> file.name.startsWith(filename) }?.readBytes()
                    if (byteArrayImage == null) {
                        FoundationInternals.getLogger().trace { "No Image corresponding to $imageUrl found in the cache" }
                    }
                } else {
                    FoundationInternals.getLogger().trace { "No Image corresponding to $imageUrl found in the cache" }
                }
                if (byteArrayImage != null) {
                    return byteArrayImage
                }
            }
            FoundationInternals.getLogger().trace { "No Image corresponding to $imageUrl found in the cache" }
        } catch (io: IOException) {
            FoundationInternals.getLogger().trace { io.toString() }
        }
        return byteArrayImage
    }

    /**
     * initialCacheSizeKB is not recomputed, so after clearing, the full budget is available again
     * to hasFreeSpace.
     */
    fun removeAll() {
        // Deletes the directory itself as well as its files, then makes it again for later adds.
        if (diskCacheDir.deleteRecursively()) {
            FoundationInternals.getLogger().trace { "Cleared all thumbnails from disk cache" }
        } else {
            FoundationInternals.getLogger().error { "Unable to clear all thumbnails from disk cache." }
        }
        // Runs whether or not the delete succeeded, so createTempFile in later adds has a
        // directory to write into.
        diskCacheDir.mkdirs()
    }
}
