/*
 * Pairs each heartbeat failure with a small code and a message; with 0x20000 set,
 * ACTION_ABORT_ROAMING is reported as 0x20002.
 */
package com.ixletor.vstb7.heartbeat.error

/**
 * The heartbeat's errors; they are reported with 0x20000 set on [errorCode].
 */
enum class HeartbeatErrorCodes(val errorCode: Int, val errorMessage: String) {
    ACTION_ABORT_NOT_ENTITLED(0x1, "Playback aborted: the session is no longer entitled"),
    ACTION_ABORT_ROAMING(0x2, "Playback aborted: not available while roaming"),
    ACTION_ABORT_BLACKOUT(0x3, "Playback aborted: the content is blacked out"),
    BLACKOUT_DENY_FAILURE(0x4, "Playback denied by a blackout"),
    BLACKOUT_ALLOW_UPGRADE_FAILURE(0x5, "Playback allowed only with an upgrade during a blackout")
}
