package com.ixletor.vstb7.player.event

/** What a blackout lets the viewer do. */
enum class BlackoutAction { ALLOW, DENY, ALLOW_WITH_UPGRADE }

/** A blackout's action, with the URL to show for DENY and ALLOW_WITH_UPGRADE. */
data class BlackoutMetadata(val action: BlackoutAction, val url: String? = null)
