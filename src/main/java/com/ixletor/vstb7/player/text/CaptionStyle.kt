/*
 * A caption look: colours as Int values, an EdgeType with its own edge colour, and an optional
 * typeface.
 */
package com.ixletor.vstb7.player.text

import android.graphics.Typeface

data class CaptionStyle(
    val foregroundColor: Int,
    val backgroundColor: Int,
    val windowColor: Int,
    val edgeType: EdgeType,
    val edgeColor: Int,
    val typeface: Typeface?,
)

enum class EdgeType { NONE, OUTLINE, DROP_SHADOW, RAISED, DEPRESSED }
