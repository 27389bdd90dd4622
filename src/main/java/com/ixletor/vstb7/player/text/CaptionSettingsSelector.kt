/*
 * Each method changes one aspect of captions. Text size is given either in a fixed unit or as a
 * fraction of the view's height, optionally ignoring padding.
 */
package com.ixletor.vstb7.player.text

/** Sets how captions look: their style, size and bottom margin, or the user's system defaults. */
interface CaptionSettingsSelector {
    fun setFixedTextSize(unit: Int, size: Float)
    fun setFractionalTextSize(fractionOfHeight: Float, ignorePadding: Boolean)
    fun setStyle(captionStyle: CaptionStyle)
    fun setSubtitleBottomMarginPosition(subtitleBottomMarginPosition: Int)
    fun setUserDefaultStyle()
    fun setUserDefaultTextSize()
}
