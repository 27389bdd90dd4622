package com.ixletor.vstb7.cache

import android.graphics.Bitmap

/**
 * An image to cache: its bitmap.
 */
class BitmapInfo(val bitmap: Bitmap)
