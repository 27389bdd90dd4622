/*
 * Checks DiskImageCache's size budget and its write-then-read path under Robolectric. The quota
 * comes from the filesystem of the cache directory. On API 25 it is set through ShadowStatFs; on
 * the default SDK no volume gives one.
 */
package com.ixletor.vstb7.cache.internal

import com.ixletor.vstb7.util.computeDiskCacheDir
import com.ixletor.vstb7.util.onApi25
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
class DiskImageCacheTest {
    private val app = RuntimeEnvironment.getApplication()
    private val url = "https://images.example.test/news/1.jpg"

    /** On API 25 the cache's quota is the free space of its filesystem: here 100 blocks of 4 KB. */
    private fun with400KbQuota(test: () -> Unit) = onApi25 {
        ShadowStatFs.registerStats(computeDiskCacheDir(app, DiskImageCache.Config.DISK_CACHE_THUMBNAIL_SUBDIR), 100, 100, 100)
        test()
    }

    @Test
    fun withoutACacheQuotaNothingIsAdded() {
        // Robolectric's StorageManager knows no volume, so the quota lookup on API 35 gives null.
        assertFalse(DiskImageCache(app, null).addJPEGImage(url, byteArrayOf(1)))
    }

    @Test
    fun theBudgetIsTheGivenPercentageOfTheQuotaAtMostAllOfIt() = with400KbQuota {
        // With 100 blocks of 4 KB the quota is 400 KB. At 75 percent the budget is 300 KB, too
        // small for 350 KB. At 150 percent it is capped at 400 KB, which fits.
        assertFalse(DiskImageCache(app, 75).addJPEGImage(url, ByteArray(350 * 1024)))
        assertTrue(DiskImageCache(app, 150).addJPEGImage(url, ByteArray(350 * 1024)))
    }

    @Test
    fun imagesAddedAfterRemoveAllAreReadBack() = with400KbQuota {
        val cache = DiskImageCache(app, null)
        cache.removeAll()
        val image = byteArrayOf(1, 2, 3)
        assertTrue(cache.addJPEGImage(url, image))
        // The entry may appear only after addJPEGImage returns, so reading is retried every 10 ms
        // for up to 5 s before the final comparison.
        val until = System.currentTimeMillis() + 5000
        while (cache.getJPEGImage(url)?.size != image.size && System.currentTimeMillis() < until) Thread.sleep(10)
        assertArrayEquals(image, cache.getJPEGImage(url))
    }
}
