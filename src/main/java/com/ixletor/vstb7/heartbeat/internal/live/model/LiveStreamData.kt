package com.ixletor.vstb7.heartbeat.internal.live.model

import com.ixletor.vstb7.heartbeat.model.OverflowMode

/**
 * A live overflow stream: its current mode, and its start and end times as (ISO 8601 text, epoch ms).
 */
internal class LiveStreamData(
    var overflowMode: OverflowMode?,
    val streamStartTime: Pair<String?, Long?>?,
    val streamEndTime: Pair<String?, Long?>?
)
