/*
 * Works out the highest display resolution tier that the device's default display supports. First,
 * each mode reported for that display is turned to landscape. Each mode is then mapped to one
 * DisplayResolution by checking the tiers from highest to lowest, and the best tier found across
 * all modes wins. The tier checks compare against the pixel bounds carried by DisplayResolution,
 * and the 4K and 8K tiers also need a device decoder for HEVC video. The Android context comes
 * from a reflective lookup of the current Application, so the code assumes the process already has
 * one.
 */
@file:JvmName("PlatformClientKt")

package com.ixletor.vstb7.platform

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.media.MediaCodecList
import android.media.MediaFormat
import android.view.Display
import androidx.annotation.UiThread
import androidx.core.hardware.display.DisplayManagerCompat
import androidx.core.view.DisplayCompat

private const val COMMA = ","

private const val SLASH = "/"

const val SIZE_UNSET: Int = -1

/**
 * Falls back to HD when no default display is returned; every mode counts, so the result is the
 * best tier that any single mode reaches.
 */
fun computeDeviceMaxSupportedDisplayResolution(): DisplayResolution {
    val applicationContext = getApplicationContext()
    val displayManager = DisplayManagerCompat.getInstance(applicationContext)
    val display = displayManager.getDisplay(Display.DEFAULT_DISPLAY)
    return display?.let {
        val displayModes = DisplayCompat.getSupportedModes(applicationContext, it)
        // Swaps the sides so the longer one is the width, e.g. a portrait mode of 1080 by 1920 is
        // checked as 1920 by 1080; square modes pass through unchanged.
        val displayResolutionList = displayModes.map { filterSupportedDisplayResolution(if (it.physicalHeight < it.physicalWidth) DisplayPixelSize(it.physicalWidth, it.physicalHeight) else DisplayPixelSize(it.physicalHeight, it.physicalWidth)) }
        findMaxSupportedDisplayResolution(displayResolutionList)
    } ?: DisplayResolution.HD
}

/**
 * Tests tiers from highest down. The range checks include both ends, so a size equal to one tier's
 * upper bound also matches the next tier up, and the earlier branch wins. A size that matches no
 * tier maps to FHD.
 */
fun filterSupportedDisplayResolution(displayDimensions: DisplayPixelSize): DisplayResolution {
    return when {
        is8KSupported(displayDimensions) -> {
            DisplayResolution.EIGHT_K
        }

        is4KSupported(displayDimensions) -> {
            DisplayResolution.FOUR_K
        }

        isQHDSupported(displayDimensions) -> {
            DisplayResolution.QHD
        }

        is2KSupported(displayDimensions) -> {
            DisplayResolution.TWO_K
        }

        isFHDSupported(displayDimensions) -> {
            DisplayResolution.FHD
        }

        isHDSupported(displayDimensions) -> {
            DisplayResolution.HD
        }

        else -> {
            DisplayResolution.FHD
        }
    }
}

/**
 * Returns the first entry of this ranking that appears in the list; an empty list, as when the
 * display reports no modes, gives FHD.
 */
private fun findMaxSupportedDisplayResolution(displayResolutions: List<DisplayResolution>): DisplayResolution {
    return listOf(
        DisplayResolution.EIGHT_K,
        DisplayResolution.FOUR_K,
        DisplayResolution.QHD,
        DisplayResolution.TWO_K,
        DisplayResolution.FHD,
        DisplayResolution.HD,
    ).firstOrNull { it in displayResolutions } ?: DisplayResolution.FHD
}

@UiThread
@SuppressLint("PrivateApi")
internal fun getApplicationContext(): Context {
    // Reaches the current Application through the static ActivityThread.currentApplication method
    // by reflection; invoke gets null as the receiver because the method is static, and the
    // non-null cast throws if no application comes back.
    val activityThreadClass = Class.forName("android.app.ActivityThread")
    val currentApplicationMethod = activityThreadClass.getMethod("currentApplication")
    val application = currentApplicationMethod.invoke(null) as Application
    return application.applicationContext
}
fun is2KSupported(displayDimensions: DisplayPixelSize): Boolean {
    return isDisplayDimensionsInRange(displayDimensions, DisplayResolution.TWO_K.pixels, DisplayResolution.QHD.pixels)
}
fun is4KSupported(displayDimensions: DisplayPixelSize):
    Boolean {
    // The dimension check runs first, so the codec list is only scanned for sizes inside the 4K
    // range.
    return isDisplayDimensionsInRange(displayDimensions, DisplayResolution.FOUR_K.pixels, DisplayResolution.EIGHT_K.pixels) && isHevcCodecSupported()
}

/**
 * Unlike the other tiers there is no upper bound: any size at least as large as EIGHT_K on both
 * sides qualifies, given an HEVC decoder.
 */
fun is8KSupported(displayDimensions: DisplayPixelSize): Boolean {
    val eightKPixels = DisplayResolution.EIGHT_K.pixels
    return displayDimensions.width >= eightKPixels.width &&
        displayDimensions.height >= eightKPixels.height &&
        isHevcCodecSupported()
}

/**
 * Both ranges include their ends; e.g. with bounds 100 by 50 and 200 by 100, a size of 200 by 100
 * passes, while 150 by 120 fails on height alone.
 */
private fun isDisplayDimensionsInRange(displayResolution: DisplayPixelSize, lowerResolution: DisplayPixelSize, upperResolution: DisplayPixelSize): Boolean {
    val xRange: IntRange = (lowerResolution.width..upperResolution.width)
    val yRange: IntRange = (lowerResolution.height..upperResolution.height)
    return (displayResolution.width in xRange) && (displayResolution.height in yRange)
}

fun isFHDSupported(displayDimensions: DisplayPixelSize): Boolean {
    return isDisplayDimensionsInRange(displayDimensions, DisplayResolution.FHD.pixels, DisplayResolution.TWO_K.pixels)
}
fun isHDSupported(displayDimensions: DisplayPixelSize): Boolean {
    return isDisplayDimensionsInRange(displayDimensions, DisplayResolution.HD.pixels, DisplayResolution.FHD.pixels)
}

fun isHevcCodecSupported():
    Boolean {
    // Scans every codec but skips encoders, and stops at the first decoder that lists the HEVC
    // MIME type; the codec list is rebuilt on every call.
    var isHevcSupported = false
    val mediaCodecInfos = MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos
    for (codecInfo in mediaCodecInfos) {
        if (codecInfo.isEncoder) {
            continue
        }

        val types = codecInfo.supportedTypes
        if (MediaFormat.MIMETYPE_VIDEO_HEVC in types) {
            isHevcSupported = true
            break
        }
    }
    return isHevcSupported
}

fun isQHDSupported(displayDimensions: DisplayPixelSize): Boolean {
    return isDisplayDimensionsInRange(displayDimensions, DisplayResolution.QHD.pixels, DisplayResolution.FOUR_K.pixels)
}
