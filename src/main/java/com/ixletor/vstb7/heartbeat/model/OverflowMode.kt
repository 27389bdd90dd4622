package com.ixletor.vstb7.heartbeat.model

/** Where a live overflow stream is on its event's timeline. */
enum class OverflowMode { PRE_EVENT, EVENT, POST_EVENT }
