/*
 * Tracks which live program the playhead is in, using a current slot and at most one queued
 * successor. updateProgramInfo fills the empty current slot or queues a program with a different
 * start time. updatePlayheadPosition promotes the queued program once the playhead reaches the
 * current end time. boundaryChangeCallback fires synchronously on each change of current program,
 * and receives null when nothing follows.
 */
package com.ixletor.vstb7.heartbeat.internal.live

import com.ixletor.vstb7.heartbeat.internal.live.model.InternalProgramInfo
import com.ixletor.vstb7.heartbeat.internal.live.model.ProgramInfo
import com.ixletor.vstb7.heartbeat.internal.live.model.ProgramQueue

internal class ProgramBoundaryCheckerImpl(
    internalProgramInfo: InternalProgramInfo,
    val boundaryChangeCallback: ((ProgramInfo?) -> Unit)
) : ProgramBoundaryChecker {

    override var programQueue = ProgramQueue(null, null)

    init {
        // The initial program is set without invoking the callback; only later changes are
        // reported.
        programQueue.currentProgram = internalProgramInfo
    }

    override fun updatePlayheadPosition(positionMs: Long) {
        programQueue.currentProgram?.let {

            when {
                // The second component of the end time must be non-null, or the !! throws. The
                // check is inclusive: with an end time of 60_000, a position of 60_000 already
                // ends the program.
                positionMs >= it.programEndTime?.second!! -> {

                    // The current program has ended
                    programQueue.currentProgram = null

                    programQueue.nextProgram?.let { nextProgram ->
                        // If nextProgram exists and it's queued up
                        programQueue.currentProgram = nextProgram
                        // Clearing the queued slot means a later boundary reports null unless new
                        // info is queued in the meantime.
                        programQueue.nextProgram = null

                        boundaryChangeCallback.invoke(programQueue.currentProgram?.programInfo)
                    } ?: run {
                        // No program queued up, report that there is no current program
                        boundaryChangeCallback.invoke(null)
                    }
                }

                else -> {
                    // No op...
                }
            }

        } // No else, nothing to do
    }

    override fun updateProgramInfo(programInfo: InternalProgramInfo) {
        programQueue.currentProgram?.let {

            // Programs are told apart only by start time. Info with the same start is dropped even
            // if its other fields changed, and a different start overwrites any program already
            // queued.
            when (it.programStartTime?.second != programInfo.programStartTime?.second) {
                true -> {
                    // Queue up the next program
                    programQueue.nextProgram = programInfo
                }

                else -> {
                    // No op...
                }
            }

        } ?: run {

            // When no program is current, for example after one ended with nothing queued, the new
            // info becomes current and is reported at once.
            programQueue.currentProgram = programInfo
            boundaryChangeCallback.invoke(programQueue.currentProgram?.programInfo)
        }
    }
}
