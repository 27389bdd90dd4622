package com.ixletor.vstb7.cache.internal

import android.content.Context
import com.ixletor.vstb7.cache.BitmapInfo
import com.ixletor.vstb7.cache.CacheStrategy
import com.ixletor.vstb7.cache.ImageCache
import com.ixletor.vstb7.cache.ImageRetrieveInfo
import com.ixletor.vstb7.internal.FoundationInternals.logger

/**
 * Composite image cache that combines in-memory and disk cache.
 */
internal class CompositeImageCache(
    applicationContext: Context,
    cacheConfig: ImageCache.Config,
) : ImageCache {

    /**
     * Companion object
     */
    companion object {
        /**
         * Conversion factor from bytes to MB
         */
        const val BT_MB_CONVERSION_FACTOR = 1024 * 1024

        /**
         * Conversion factor from bytes to KB
         */
        const val BT_KB_CONVERSION_FACTOR = 1024
    }

    // Initialize the cache and memory usage state
    private val inMemoryCache: InMemoryImageCache = InMemoryImageCache(
        maxByteCount = cacheConfig.vmMemoryUsage
    )

    // Initialize the disk cache and disk usage state
    private val diskCache: DiskImageCache = DiskImageCache(
        applicationContext = applicationContext,
        diskSpaceUsage = cacheConfig.diskSpaceUsage
    )

    /**
     * Add a single image to the cache based on the provided image type
     *
     * @param imageUrl The URL of the image
     * @param cacheStrategy The cache strategy for the image
     * @return Boolean True if the image was added successfully, false otherwise
     */
    override fun addImage(
        imageUrl: String,
        cacheStrategy: CacheStrategy,
    ): Boolean {
        // The image's runtime type chooses the store method: BitmapInfo uses the bitmap path and
        // ByteArray the JPEG path. Any other type is rejected with false.
        val isImageAdded = when (cacheStrategy.image) {
            is BitmapInfo -> {
                // This when is exhaustive over the policy enum, so adding a policy value makes
                // these branches fail to compile until it is handled.
                when(cacheStrategy.cacheUsagePolicy){
                    ImageCache.CacheUsagePolicy.MEMORY -> inMemoryCache.addBitmapImage(imageUrl, cacheStrategy.image)
                    ImageCache.CacheUsagePolicy.DISK -> diskCache.addBitmapImage(imageUrl, cacheStrategy.image)
                }
            }

            is ByteArray -> {
                when(cacheStrategy.cacheUsagePolicy){
                    ImageCache.CacheUsagePolicy.MEMORY -> inMemoryCache.addJPEGImage(imageUrl, cacheStrategy.image)
                    ImageCache.CacheUsagePolicy.DISK -> diskCache.addJPEGImage(imageUrl, cacheStrategy.image)
                }
            }

            else -> {
                logger.warn { "Invalid image type, cannot add to cache" }
                false
            }
        }

        if (isImageAdded) {
            logger.trace { "Image $imageUrl added to cache" }
        } else {
            logger.warn { "Image $imageUrl not added to cache" }
        }

        return isImageAdded
    }

    /**
     * Adds images to the cache in batch mode
     *
     * @param cacheStrategies The list of image URLs and their cache strategies as a pair
     */
    override fun addImageBatch(cacheStrategies: List<Pair<String, CacheStrategy>>) {
        // Unlike addImage, each add result is discarded. An unsupported image type is the only
        // case that gets logged.
        cacheStrategies.forEach { cacheStrategy ->
            when (cacheStrategy.second.image) {
                is BitmapInfo -> when(cacheStrategy.second.cacheUsagePolicy){
                    ImageCache.CacheUsagePolicy.MEMORY -> inMemoryCache.addBitmapImage(
                        cacheStrategy.first,
                        cacheStrategy.second.image as BitmapInfo
                    )

                    ImageCache.CacheUsagePolicy.DISK -> diskCache.addBitmapImage(
                        cacheStrategy.first,
                        cacheStrategy.second.image as BitmapInfo
                    )
                }

                is ByteArray -> when(cacheStrategy.second.cacheUsagePolicy){
                    ImageCache.CacheUsagePolicy.MEMORY -> inMemoryCache.addJPEGImage(
                        cacheStrategy.first,
                        cacheStrategy.second.image as ByteArray
                    )

                    ImageCache.CacheUsagePolicy.DISK -> diskCache.addJPEGImage(
                        cacheStrategy.first, cacheStrategy.second.image as ByteArray
                    )
                }

                else -> {
                    logger.warn { "Invalid image type, cannot add to cache" }
                }
            }
        }
    }

    /**
     * Get the image from cache based on the provided cache strategy
     *
     * @param imageRetrieveInfo The ImageRetrieveInfo object containing the image URL and cache strategy
     */
    override fun getImage(
        imageRetrieveInfo: ImageRetrieveInfo
    ): Any? {
        // The lookup goes only to the store named by the policy. A memory miss never falls back to
        // disk.
        return when (imageRetrieveInfo.cacheUsagePolicy) {
            ImageCache.CacheUsagePolicy.MEMORY -> {
                when (imageRetrieveInfo.imageType) {
                    ImageCache.ImageType.BITMAP -> inMemoryCache.getBitmapImage(
                        imageRetrieveInfo.imageUrl
                    )
                    ImageCache.ImageType.JPEG -> inMemoryCache.getJPEGImage(
                        imageRetrieveInfo.imageUrl
                    )
                }
            }
            ImageCache.CacheUsagePolicy.DISK -> {
                when (imageRetrieveInfo.imageType) {
                    ImageCache.ImageType.BITMAP -> diskCache.getBitmapImage(
                        imageRetrieveInfo.imageUrl
                    )
                    ImageCache.ImageType.JPEG -> diskCache.getJPEGImage(
                        imageRetrieveInfo.imageUrl
                    )
                }
            }
        }
    }

    /**
     * Get the image file path from the disk cache based on the image URL. Applicable for disk cache only.
     *
     * @param imageRetrieveInfo The ImageRetrieveInfo object containing the image URL and cache strategy
     * @return String The image file path if found, null otherwise
     */
    override fun getImagePath(imageRetrieveInfo: ImageRetrieveInfo): String? {
        // The policy and image type are ignored here, and only the disk cache is queried, even for
        // images stored in memory.
        return diskCache.getImagePath(imageRetrieveInfo.imageUrl)
    }

    /**
     * Remove all images from the cache
     *
     * @param shouldDeleteFromDiskOnExit Boolean to determine if the image should be removed from disk cache on exit
     */
    override fun removeAll(shouldDeleteFromDiskOnExit: Boolean?) {
        // The memory cache is always cleared. The disk cache is cleared only when the flag is
        // exactly true, so null keeps files on disk.
        inMemoryCache.removeAll()
        if (shouldDeleteFromDiskOnExit == true) {
            diskCache.removeAll()
            logger.trace { "Cleared both memory and disk cache." }
        } else {
            logger.trace { "Cleared only memory cache." }
        }
    }
}
