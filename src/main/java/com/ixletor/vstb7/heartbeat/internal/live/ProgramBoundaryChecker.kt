/*
 * Sets the contract for following live programs: callers feed playhead positions in milliseconds
 * and new program info, and programQueue holds the current and next program.
 */
package com.ixletor.vstb7.heartbeat.internal.live

import com.ixletor.vstb7.heartbeat.internal.live.model.InternalProgramInfo
import com.ixletor.vstb7.heartbeat.internal.live.model.ProgramQueue

/**
 * Follows the programs of a live stream as the playhead moves and new program info arrives.
 */
internal interface ProgramBoundaryChecker {
    var programQueue: ProgramQueue

    fun updatePlayheadPosition(positionMs: Long)

    fun updateProgramInfo(programInfo: InternalProgramInfo)
}
