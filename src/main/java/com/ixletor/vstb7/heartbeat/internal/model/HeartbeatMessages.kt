package com.ixletor.vstb7.heartbeat.internal.model

import com.ixletor.vstb7.heartbeat.model.HeartbeatAction

/** The body of a heartbeat: the session's heartbeat token, the app's GUID and its custom id. */
internal data class HeartbeatRequest(val heartbeatToken: String, val appGuid: String, val customId: String?)

/** The data of the platform's heartbeat answer. */
internal data class HeartbeatResponse(val action: HeartbeatAction)
