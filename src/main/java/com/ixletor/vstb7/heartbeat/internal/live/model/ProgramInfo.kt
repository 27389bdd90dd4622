package com.ixletor.vstb7.heartbeat.internal.live.model

/** A program of a live stream, as the boundary callback reports it. */
internal class ProgramInfo
