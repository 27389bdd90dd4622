package com.ixletor.vstb7.player.ad

/** Whether the ad service's own ad UI is shown over the player. */
data class IMAAdUIVisibilityPreference(val isAdUIVisible: Boolean)
