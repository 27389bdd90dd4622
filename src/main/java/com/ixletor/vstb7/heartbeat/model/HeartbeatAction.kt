package com.ixletor.vstb7.heartbeat.model

/**
 * What the platform answers a heartbeat with: go on playing, or abort the playback.
 */
enum class HeartbeatAction { CONTINUE, ABORT_ROAMING, ABORT_NOT_ENTITLED, ABORT_BLACKOUT }
