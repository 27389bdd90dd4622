/*
 * Gives display sizes in pixels and the resolution tiers, each tier tied to one size with width as
 * the longer side.
 */
package com.ixletor.vstb7.platform

/**
 * A display's size in pixels, the longer side as width.
 */
data class DisplayPixelSize(val width: Int, val height: Int)

/**
 * The display resolution tiers, each with its size in pixels.
 */
enum class DisplayResolution(val pixels: DisplayPixelSize) {
    /**
     * Constants run from largest to smallest, so ordinal 0 is EIGHT_K; TWO_K and FHD share the
     * 1080 height and differ only in width.
     */
    EIGHT_K(DisplayPixelSize(7680, 4320)),
    FOUR_K(DisplayPixelSize(3840, 2160)),
    QHD(DisplayPixelSize(2560, 1440)),
    TWO_K(DisplayPixelSize(2048, 1080)),
    FHD(DisplayPixelSize(1920, 1080)),
    HD(DisplayPixelSize(1280, 720)),
}
