package com.ixletor.vstb7.heartbeat.internal.live.model

/**
 * A program with its start and end times as (ISO 8601 text, epoch ms).
 */
internal class InternalProgramInfo(
    val programInfo: ProgramInfo,
    val programStartTime: Pair<String?, Long?>?,
    val programEndTime: Pair<String?, Long?>?
)
