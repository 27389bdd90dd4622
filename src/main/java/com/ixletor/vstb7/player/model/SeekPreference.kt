package com.ixletor.vstb7.player.model

/** Where a seek may land: exactly on the position, or on the closest sync frame. */
enum class SeekPreference { EXACT, CLOSEST_SYNC }
