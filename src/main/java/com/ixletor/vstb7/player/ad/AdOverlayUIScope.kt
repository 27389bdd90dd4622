package com.ixletor.vstb7.player.ad

import android.view.View

/**
 * A view shown over ads, with its purpose: 0 controls, 1 close ad, 2 other, 3 not visible.
 */
data class AdOverlayUIScope(val view: View, val uiScope: Int = 2)
