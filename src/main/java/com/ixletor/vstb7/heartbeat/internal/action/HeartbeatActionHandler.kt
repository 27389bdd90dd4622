/*
 * Maps heartbeat actions onto player errors. handleAction logs each action. For the three abort
 * actions only, it builds an error through createHeartbeatActionError and passes it to the
 * finalizer. Every other action is only logged, so the finalizer is not called for it and callers
 * must not wait on that callback.
 */
package com.ixletor.vstb7.heartbeat.internal.action

import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.error.ErrorUtils
import com.ixletor.vstb7.heartbeat.error.HeartbeatErrorCodes
import com.ixletor.vstb7.heartbeat.model.HeartbeatAction
import com.ixletor.vstb7.logging.Logger

internal class HeartbeatActionHandler {

    companion object {

        @JvmStatic
        fun handleAction(
            action: HeartbeatAction,
            logger: Logger,
            actionFinalizer: (Error?) -> Unit
        ) {
            logger.trace { "HeartbeatAction: ${action.name}" }

            when (action) {
                HeartbeatAction.ABORT_ROAMING,
                HeartbeatAction.ABORT_NOT_ENTITLED,
                HeartbeatAction.ABORT_BLACKOUT -> {
                    // The finalizer runs synchronously inside handleAction, once for each abort
                    // action handled.
                    actionFinalizer.invoke(createHeartbeatActionError(action))
                }
                else -> Unit
            }
        }

        /**
         * Each abort action takes both the code and the message from its matching
         * HeartbeatErrorCodes entry. The code is ORed with 0x20000, so the specific value stays in
         * the low bits; for example, a code of 7 yields 0x20007.
         */
        private fun createHeartbeatActionError(heartbeatAction: HeartbeatAction): Error {
            // 0x20000 marks the error as a heartbeat error
            return when (heartbeatAction) {
                HeartbeatAction.ABORT_ROAMING -> {
                    ErrorUtils.Error(
                            0x20000 or HeartbeatErrorCodes.ACTION_ABORT_ROAMING.errorCode,
                            HeartbeatErrorCodes.ACTION_ABORT_ROAMING.errorMessage
                    )
                }
                HeartbeatAction.ABORT_NOT_ENTITLED -> {
                    ErrorUtils.Error(
                            0x20000 or HeartbeatErrorCodes.ACTION_ABORT_NOT_ENTITLED.errorCode,
                            HeartbeatErrorCodes.ACTION_ABORT_NOT_ENTITLED.errorMessage
                    )
                }
                HeartbeatAction.ABORT_BLACKOUT -> {
                    ErrorUtils.Error(
                            0x20000 or HeartbeatErrorCodes.ACTION_ABORT_BLACKOUT.errorCode,
                            HeartbeatErrorCodes.ACTION_ABORT_BLACKOUT.errorMessage
                    )
                }
                else -> ErrorUtils.Error(-1)
            }
        }
    }
}
