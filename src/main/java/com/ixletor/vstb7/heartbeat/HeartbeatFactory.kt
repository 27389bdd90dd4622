package com.ixletor.vstb7.heartbeat

import com.ixletor.vstb7.heartbeat.model.HeartbeatConfiguration
import com.ixletor.vstb7.platform.PlatformAuthorizer
import com.ixletor.vstb7.player.ComposablePlayer

/**
 * Makes the heartbeat of a playback session.
 */
object HeartbeatFactory {

    /**
     * Starts the heartbeat of [sessionId] on [player], against the heartbeat endpoint of
     * [platformAuthorizer]'s config. It beats while the player plays and ends by itself when the
     * player stops, so the caller need not keep the manager.
     */
    @JvmStatic
    fun createHeartbeatManager(
        sessionId: String,
        appGuid: String,
        heartbeatTokenRaw: String,
        heartbeatConfig: HeartbeatConfiguration,
        platformAuthorizer: PlatformAuthorizer,
        player: ComposablePlayer
    ): HeartbeatManager = HeartbeatManager(
        sessionId = sessionId,
        appGuid = appGuid,
        heartbeatToken = heartbeatTokenRaw,
        heartbeatConfig = heartbeatConfig,
        platformAuthorizer = platformAuthorizer,
        player = player
    )
}
