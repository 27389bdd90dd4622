/*
 * Turns a blackout decision into metadata and an optional error, and hands both to a finalizer
 * supplied by the caller. handleAction picks the outcome for each action. For the two restrictive
 * actions it asks createBlackoutError for a heartbeat-flagged error. Nothing is returned, so every
 * result travels through the callback.
 */
package com.ixletor.vstb7.heartbeat.internal.action

import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.error.ErrorUtils
import com.ixletor.vstb7.heartbeat.error.HeartbeatErrorCodes
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.event.BlackoutAction
import com.ixletor.vstb7.player.event.BlackoutMetadata

internal class BlackoutActionHandler {

    companion object {

        @JvmStatic
        fun handleAction(
            action: BlackoutAction,
            blackoutUrl: String?,
            logger: Logger,
            actionFinalizer: (BlackoutMetadata?, Error?) -> Unit
        ) {
            logger.trace { "BlackoutAction: ${action.name}" }

            when (action) {
                BlackoutAction.ALLOW -> {
                    // Allowed playback carries no URL and no error, so any blackoutUrl passed with
                    // ALLOW is dropped.
                    actionFinalizer.invoke(BlackoutMetadata(action), null)
                }
                BlackoutAction.DENY, BlackoutAction.ALLOW_WITH_UPGRADE -> {
                    // Both restrictive actions put the blackout URL in the metadata alongside the
                    // error, so the finalizer receives both in one call.
                    actionFinalizer.invoke(BlackoutMetadata(action, blackoutUrl), createBlackoutError(action))
                }
            }
        }

        private fun createBlackoutError(blackoutAction: BlackoutAction): Error {
            // Only ALLOW_WITH_UPGRADE gets the upgrade code; every other action, which from
            // handleAction can only be DENY, gets the deny code.
            val errorCode = when (blackoutAction) {
                BlackoutAction.ALLOW_WITH_UPGRADE -> HeartbeatErrorCodes.BLACKOUT_ALLOW_UPGRADE_FAILURE.errorCode
                else -> HeartbeatErrorCodes.BLACKOUT_DENY_FAILURE.errorCode
            }

            // 0x20000 marks the error as a heartbeat error
            return when (blackoutAction) {
                // The OR keeps the specific code in the low bits: a code of 3 becomes 0x20003.
                BlackoutAction.ALLOW_WITH_UPGRADE -> ErrorUtils.Error(0x20000 or errorCode, HeartbeatErrorCodes.BLACKOUT_ALLOW_UPGRADE_FAILURE.errorMessage)
                else -> ErrorUtils.Error(0x20000 or errorCode, HeartbeatErrorCodes.BLACKOUT_DENY_FAILURE.errorMessage)
            }
        }
    }
}
