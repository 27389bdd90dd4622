/*
 * Receives broadcast intents and, for ad break start and end events, tells the media session
 * callback which player media commands to enable. Every intent is trace-logged, including a null
 * one, but any other action or a null intent changes nothing.
 */
package com.ixletor.vstb7.player.audio.browser.notification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.media3.common.util.UnstableApi

import com.ixletor.vstb7.player.ad.AdTrackingEvent
import com.ixletor.vstb7.player.audio.browser.service.AudioContentMediaSessionCallback

@UnstableApi
internal class PlayerAdEventObserver(
    val mediaSessionCallback: AudioContentMediaSessionCallback
) : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        mediaSessionCallback.logger.trace {
            "Received event: ${intent?.action}"
        }

        intent?.let {
            when (it.action) {
                AdTrackingEvent.AD_BREAK_STARTED_EVENT.eventType -> {
                    // Both events send a pair to updatePlayerMediaCommands, which defines what the
                    // two flags mean; only the second flag differs, true when a break starts and
                    // false when it ends.
                    mediaSessionCallback.updatePlayerMediaCommands(
                        commands = Pair(true, true)
                    )

                }

                AdTrackingEvent.AD_BREAK_ENDED_EVENT.eventType -> {
                    mediaSessionCallback.updatePlayerMediaCommands(
                        commands = Pair(true, false)
                    )

                }
                else -> {}
            }
        }
    }
}
