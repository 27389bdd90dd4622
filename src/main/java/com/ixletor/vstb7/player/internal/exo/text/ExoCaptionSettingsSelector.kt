/*
 * Stores the caption style and text size requested through CaptionSettingsSelector and passes each
 * change to the attached SubtitleView, if there is one. When setSubtitleView attaches a view, the
 * stored choices are applied to it again. For both style and size, a flag records whether the user
 * default applies instead of a custom value. The private extensions at the end convert between
 * CaptionStyleCompat and CaptionStyle, including their edge-type values.
 */
package com.ixletor.vstb7.player.internal.exo.text

import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.SubtitleView
import com.ixletor.vstb7.player.text.CaptionSettingsSelector
import com.ixletor.vstb7.player.text.CaptionStyle
import com.ixletor.vstb7.player.text.EdgeType
import java.lang.ref.WeakReference

@UnstableApi
internal class ExoCaptionSettingsSelector : CaptionSettingsSelector {
    /**
     * The view is held weakly, so this object does not keep it alive. It starts empty, so setters
     * called before setSubtitleView only update the stored state.
     */
    private var weakSubtitleView: WeakReference<SubtitleView?> = WeakReference(null)

    /**
     * Each size setter fills one of these two pairs and sets the other to null, so the most recent
     * size call decides which one is replayed.
     */
    private var absoluteTextSizePair: Pair<Int, Float>? = null
    private var fractionalTextSizePair: Pair<Float, Boolean>? = null

    /**
     * Starts from the library default but is applied only after setStyle has cleared
     * didUserOptDefaultTextStyle.
     */
    private var userCaptionStyle = CaptionStyleCompat.DEFAULT.toAdaptedCaptionStyle()
    private var didUserOptDefaultTextStyle = true
    private var didUserOptDefaultTextSize = true

    override fun setFixedTextSize(unit: Int, size: Float) {
        fractionalTextSizePair = null
        didUserOptDefaultTextSize = false
        absoluteTextSizePair = Pair(unit, size)
        getSubtitleView()?.setFixedTextSize(unit, size)
    }

    override fun setFractionalTextSize(fractionOfHeight: Float, ignorePadding: Boolean) {
        fractionalTextSizePair = Pair(fractionOfHeight, ignorePadding)
        absoluteTextSizePair = null
        didUserOptDefaultTextSize = false
        getSubtitleView()?.setFractionalTextSize(fractionOfHeight, ignorePadding)
    }

    override fun setStyle(captionStyle: CaptionStyle) {
        didUserOptDefaultTextStyle = false
        userCaptionStyle = captionStyle
        this.getSubtitleView()?.setStyle(captionStyle.toExoCaptionStyle())
    }

    /**
     * Worked values: 25 becomes 0.25 of the height, -5 becomes 0.0, and 120 becomes 0.9. The
     * result is not kept in a field, so it reaches only the view that is attached when this is
     * called.
     */
    override fun setSubtitleBottomMarginPosition(subtitleBottomMarginPosition: Int) {
        // Clamp to 0..90 percent of the view height
        val safePosition = if (subtitleBottomMarginPosition in 0..90) {
            subtitleBottomMarginPosition
        } else if (subtitleBottomMarginPosition in (Int.MIN_VALUE..0)) {
            0
        } else {
            90
        }
        val bottomPadding = safePosition.toFloat() / 100
        getSubtitleView()?.setBottomPaddingFraction(bottomPadding)
    }

    /**
     * The reference must be stored before the configure calls, because both read the view through
     * getSubtitleView.
     */
    fun setSubtitleView(subtitleView: SubtitleView) {
        this.weakSubtitleView = WeakReference(subtitleView)
        configureStylesToView()
        configureTextSizeToView()
    }

    private fun configureStylesToView() {
        val subtitleView = this.getSubtitleView() ?: return
        if (didUserOptDefaultTextStyle) {
            subtitleView.setUserDefaultStyle()
        } else {
            subtitleView.setStyle(userCaptionStyle.toExoCaptionStyle())
        }
    }

    private fun configureTextSizeToView() {
        val subtitleView = this.getSubtitleView() ?: return
        val fractionPair = fractionalTextSizePair
        val absolutePair = absoluteTextSizePair
        // The default flag is checked first, so stored pairs stay but are ignored after
        // setUserDefaultTextSize. A later size setter clears the flag and makes its pair apply
        // again.
        if (didUserOptDefaultTextSize) {
            subtitleView.setUserDefaultTextSize()
        } else if (fractionPair != null) {
            subtitleView.setFractionalTextSize(fractionPair.first, fractionPair.second)
        } else if (absolutePair != null) {
            subtitleView.setFixedTextSize(absolutePair.first, absolutePair.second)
        }
    }

    private fun getSubtitleView(): SubtitleView? {
        return weakSubtitleView.get()
    }

    /**
     * The stored userCaptionStyle is kept, but it is not reapplied until setStyle is called again.
     */
    override fun setUserDefaultStyle() {
        didUserOptDefaultTextStyle = true
        this.getSubtitleView()?.setUserDefaultStyle()
    }

    override fun setUserDefaultTextSize() {
        didUserOptDefaultTextSize = true
        getSubtitleView()?.setUserDefaultTextSize()
    }
}

private fun CaptionStyleCompat.toAdaptedCaptionStyle(): CaptionStyle {
    return CaptionStyle(
        this.foregroundColor,
        this.backgroundColor,
        this.windowColor,
        this.edgeType.toAdaptedEdgeType(),
        this.edgeColor,
        this.typeface
    )
}

/**
 * Throws IllegalArgumentException for any integer that is not one of the five edge-type constants.
 */
private fun Int.toAdaptedEdgeType(): EdgeType {
    return when (this) {
        CaptionStyleCompat.EDGE_TYPE_NONE -> EdgeType.NONE
        CaptionStyleCompat.EDGE_TYPE_OUTLINE -> EdgeType.OUTLINE
        CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW -> EdgeType.DROP_SHADOW
        CaptionStyleCompat.EDGE_TYPE_RAISED -> EdgeType.RAISED
        CaptionStyleCompat.EDGE_TYPE_DEPRESSED -> EdgeType.DEPRESSED
        else -> throw IllegalArgumentException("Invalid Edge Type passed")
    }
}

private fun CaptionStyle.toExoCaptionStyle(): CaptionStyleCompat {
    return CaptionStyleCompat(
        this.foregroundColor,
        this.backgroundColor,
        this.windowColor,
        this.edgeType.toExoEdgeType(),
        this.edgeColor,
        this.typeface
    )
}

/**
 * The when covers every EdgeType entry, so it needs no else branch and always returns a library
 * constant.
 */
private fun EdgeType.toExoEdgeType(): Int {
    return when (this) {
        EdgeType.NONE -> CaptionStyleCompat.EDGE_TYPE_NONE
        EdgeType.OUTLINE -> CaptionStyleCompat.EDGE_TYPE_OUTLINE
        EdgeType.DROP_SHADOW -> CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW
        EdgeType.RAISED -> CaptionStyleCompat.EDGE_TYPE_RAISED
        EdgeType.DEPRESSED -> CaptionStyleCompat.EDGE_TYPE_DEPRESSED
    }
}
