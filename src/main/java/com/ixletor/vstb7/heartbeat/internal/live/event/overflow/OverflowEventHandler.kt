/*
 * Drives a live overflow event through its phases as the player clock advances, with each call
 * acting as one poll. handleEvent dispatches on streamData.overflowMode. Each phase handler first
 * validates the stream times. It then either logs the time remaining or, once its deadline is
 * reached, advances overflowMode on the shared streamData and calls the finalizer with one event
 * ID. The mode moves from PRE_EVENT to EVENT to POST_EVENT to null, so each event fires once and
 * later calls with a null mode do nothing.
 */
package com.ixletor.vstb7.heartbeat.internal.live.event.overflow

import com.ixletor.vstb7.heartbeat.internal.live.model.LiveStreamData
import com.ixletor.vstb7.heartbeat.internal.model.LiveEventFinalizerID
import com.ixletor.vstb7.heartbeat.model.HeartbeatConfiguration
import com.ixletor.vstb7.heartbeat.model.OverflowMode
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.util.epochTimeToIso8601UTCDate

import java.util.concurrent.TimeUnit

internal class OverflowEventHandler {

    companion object {

        @JvmStatic
        fun handleEvent(
            playerCurrentEpochTimeMs: Long,
            streamData: LiveStreamData,
            heartbeatConfiguration: HeartbeatConfiguration,
            logger: Logger,
            eventFinalizer: (LiveEventFinalizerID) -> Unit
        ) {
            when (streamData.overflowMode) {
                null -> Unit
                OverflowMode.PRE_EVENT -> handleLiveOverflowEventStart(playerCurrentEpochTimeMs, streamData, logger, eventFinalizer)
                OverflowMode.EVENT -> handleLiveOverflowEventEnd(playerCurrentEpochTimeMs, streamData, logger, eventFinalizer)
                OverflowMode.POST_EVENT -> handlePostSlateEnd(playerCurrentEpochTimeMs, streamData, heartbeatConfiguration, logger, eventFinalizer)
            }
        }

        private fun assertValidStreamData(streamData: LiveStreamData, logger: Logger): Boolean {
            // Both checks run before returning, so each missing time is logged. A phase fails
            // validation even when only the time it does not use is missing.
            val hasValidStartTime = streamData.streamStartTime != null && !streamData.streamStartTime?.first.isNullOrBlank()
            if (!hasValidStartTime) {
                logger.trace { "OverflowEventHandler: assertion failed - invalid stream start time" }
            }


            val hasValidEndTime = streamData.streamEndTime != null && !streamData.streamEndTime?.first.isNullOrBlank()
            if (!hasValidEndTime) {
                logger.trace { "OverflowEventHandler: assertion failed - invalid stream end time" }
            }

            return hasValidStartTime && hasValidEndTime
        }

        private fun handleLiveOverflowEventEnd(
            playerCurrentEpochTimeMs: Long,
            streamData: LiveStreamData,
            logger: Logger,
            eventFinalizer: (LiveEventFinalizerID) -> Unit
        ) {
            if (!assertValidStreamData(streamData, logger)) {
                return
            }

            // Only the first component was validated, so the millisecond value here must also be
            // non-null, or the !! throws.
            val streamEndTimeMs = streamData.streamEndTime!!.second!!

            when {
                // The deadline is inclusive, so the event ends at exactly the end time. The mode
                // changes before the finalizer runs, so the finalizer already sees POST_EVENT, and
                // the next poll moves on to the post-slate check.
                playerCurrentEpochTimeMs >= streamEndTimeMs -> {
                    logger.trace { "End time of live overflow event reached. Sending LIVE_EVENT_END with action STOP_PLAYBACK." }

                    streamData.overflowMode = OverflowMode.POST_EVENT
                    eventFinalizer.invoke(LiveEventFinalizerID.EVENT_END_ACTION_STOP_PLAYBACK)
                }
                else -> {
                    val overflowEventEndTime = epochTimeToIso8601UTCDate(streamEndTimeMs)
                    // toSeconds truncates, so 2_500 ms left is logged as 2.
                    val timeUntilOverflowEnd = TimeUnit.MILLISECONDS.toSeconds((streamEndTimeMs - playerCurrentEpochTimeMs))

                    logger.info { "Overflow event will end in $timeUntilOverflowEnd at $overflowEventEndTime" }
                }
            }

        }

        private fun handleLiveOverflowEventStart(
            playerCurrentEpochTimeMs: Long,
            streamData: LiveStreamData,
            logger: Logger,
            eventFinalizer: (LiveEventFinalizerID) -> Unit
        ) {
            if (!assertValidStreamData(streamData, logger)) {
                return
            }

            val streamStartTimeMs = streamData.streamStartTime!!.second!!

            when {
                // This mirrors the end check. Reaching the start time moves the mode to EVENT
                // before the finalizer runs, so the next poll waits for the end time instead.
                playerCurrentEpochTimeMs >= streamStartTimeMs -> {
                    logger.trace { "Start time of live overflow event reached. Sending LIVE_EVENT_START with action START_PLAYBACK." }

                    streamData.overflowMode = OverflowMode.EVENT
                    eventFinalizer.invoke(LiveEventFinalizerID.EVENT_START_ACTION_START_PLAYBACK)
                }
                else -> {
                    val overflowEventStartTime = epochTimeToIso8601UTCDate(streamStartTimeMs)
                    val timeUntilOverflowStart = TimeUnit.MILLISECONDS.toSeconds((streamStartTimeMs - playerCurrentEpochTimeMs))

                    logger.info { "Overflow event will start in $timeUntilOverflowStart at $overflowEventStartTime" }
                }
            }
        }

        private fun handlePostSlateEnd(
            playerCurrentEpochTimeMs: Long,
            streamData: LiveStreamData,
            heartbeatConfiguration: HeartbeatConfiguration,
            logger: Logger,
            eventFinalizer: (LiveEventFinalizerID) -> Unit
        ) {
            if (!assertValidStreamData(streamData, logger)) {
                return
            }

            // The slate runs past the stream end for the configured duration. For example, an end
            // of 1_000_000 with a 30_000 ms slate gives a deadline of 1_030_000.
            val postSlateEndTime = streamData.streamEndTime!!.second!! + heartbeatConfiguration.showPostEventSlateTimeMs
            when {
                playerCurrentEpochTimeMs >= postSlateEndTime -> {
                    // With stopPlayerOnStreamTimelineEvent true the finalizer gets the NONE
                    // variant, and otherwise the STOP_PLAYBACK variant. Either way, exactly one ID
                    // is sent.
                    when (heartbeatConfiguration.stopPlayerOnStreamTimelineEvent) {
                        true -> {
                            logger.trace { "End time of post slate reached. Sending OVERFLOW_EVENT_END and stopping playback." }
                            eventFinalizer.invoke(LiveEventFinalizerID.OVERFLOW_EVENT_END_ACTION_NONE)
                        }
                        else -> {
                            logger.trace { "End time of post slate reached. Sending OVERFLOW_EVENT_END with action STOP_PLAYBACK.." }
                            eventFinalizer.invoke(LiveEventFinalizerID.OVERFLOW_EVENT_END_ACTION_STOP_PLAYBACK)
                        }
                    }

                    // Unlike the other phases, the mode is cleared only after the finalizer
                    // returns, so the finalizer still sees POST_EVENT. Null ends the sequence.
                    streamData.overflowMode = null
                }
                else -> {
                    val overflowPostSlateEvent = epochTimeToIso8601UTCDate(postSlateEndTime)
                    // The remaining time is truncated to whole seconds, as in the other phases.
                    val timeUntilOverflowPostSlateEventEnd = TimeUnit.MILLISECONDS.toSeconds((postSlateEndTime - playerCurrentEpochTimeMs))

                    logger.info { "Post slate will end in $timeUntilOverflowPostSlateEventEnd at $overflowPostSlateEvent" }
                }
            }
        }

    }

}
