package com.ixletor.vstb7.heartbeat.internal.live.model

/** The program playing now and the one queued after it. */
internal class ProgramQueue(
    var currentProgram: InternalProgramInfo?,
    var nextProgram: InternalProgramInfo?
)
