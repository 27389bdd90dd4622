/*
 * Turns a seek request into a queue of seek targets, so that ad breaks passed over by the seek can
 * be reached before the requested content position. handlePolicyRule chooses by rule number what
 * to queue: the pre-roll, the mid-roll starts picked by handleMidRollPolicyRule under
 * fastForwardPolicyRule, and either the destination or the positive result of
 * findMidrollAdBreakEndPriorToIfInAdBreak. seekPositionProcessor works as a first-in-first-out
 * queue: targets are pushed with addFirst and the oldest is taken with removeLast. Each call seeks
 * to just that one target, and the rest stay in the deque.
 */
package com.ixletor.vstb7.player.ad.cuepoint.policy.autoseek

import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.ad.AdBreakInfo
import com.ixletor.vstb7.player.ad.cuepoint.policy.PolicyRuleHandler
import com.ixletor.vstb7.player.ad.util.findFirstMidrollAdBreakStartPositionPriorTo
import com.ixletor.vstb7.player.ad.util.findLastMidrollAdBreakStartPositionPriorTo
import com.ixletor.vstb7.player.ad.util.findMidrollAdBreakEndPriorToIfInAdBreak
import com.ixletor.vstb7.player.ad.util.findMidrollAdBreakStartPositionsPriorTo
import com.ixletor.vstb7.player.ad.util.hasPrerollAdBreak
import com.ixletor.vstb7.player.model.SeekPreference

import kotlin.collections.ArrayDeque

/**
 * fastForwardPolicyRule is only read for rules 402 and 403; any value other than 100, 101 or 102
 * queues no mid-roll.
 */
internal class AutoseekPolicyRuleHandler(
    override val player: Player,
    override val timeline: List<AdBreakInfo>,
    override val seekPreference: SeekPreference?,
    private val fastForwardPolicyRule: Int = 100
) : PolicyRuleHandler {
    /**
     * Shared by every call, so targets left from an earlier call are dequeued before targets
     * pushed now.
     */
    override val seekPositionProcessor: ArrayDeque<Long> = ArrayDeque()

    private fun handleMidRollPolicyRule(absoluteContentPositionMs: Long) {
        when (fastForwardPolicyRule) {
            // every mid-roll between the current position and the destination
            100 -> {
                findMidrollAdBreakStartPositionsPriorTo(absoluteContentPositionMs, timeline).forEach {
                    // Starts behind the current playhead are dropped; each kept start is pushed to
                    // the front in iteration order, so the one returned first is seeked to first.
                    if (it >= player.getCurrentTimeInWindowMs()) {
                        seekPositionProcessor.addFirst(it.toLong())
                    }
                }
            }
            // only the first mid-roll before the destination
            101 -> {
                val nextMidRollStartOffset = findFirstMidrollAdBreakStartPositionPriorTo(
                    player.getCurrentTimeInWindowMs(),
                    absoluteContentPositionMs,
                    timeline,
                    emptyList()
                )
                // A result of 0 or less is never queued, and neither is a start before the current
                // playhead.
                if (nextMidRollStartOffset > 0 && nextMidRollStartOffset >= player.getCurrentTimeInWindowMs()) {
                    seekPositionProcessor.addFirst(nextMidRollStartOffset.toLong())
                }
            }
            // only the last mid-roll before the destination
            102 -> {
                val lastMidRollStartOffset = findLastMidrollAdBreakStartPositionPriorTo(
                    absoluteContentPositionMs,
                    timeline,
                    emptyList()
                )
                if (lastMidRollStartOffset > 0 && lastMidRollStartOffset >= player.getCurrentTimeInWindowMs()) {
                    seekPositionProcessor.addFirst(lastMidRollStartOffset.toLong())
                }
            }
        }
    }

    /**
     * A policyRule other than 400 to 403 queues nothing and leaves the player where it is.
     */
    override fun handlePolicyRule(policyRule: Int, absoluteContentPositionMs: Long) {
        with(seekPositionProcessor) {
            when (policyRule) {
                // seek to the destination, or to the end of the mid-roll it falls in
                400 -> {
                    val endOfMidrollAdBreakStartPosition =
                        findMidrollAdBreakEndPriorToIfInAdBreak(absoluteContentPositionMs, timeline)

                    // A positive result replaces the destination; 0 or less falls back to the
                    // requested position.
                    if (endOfMidrollAdBreakStartPosition > 0) {
                        addFirst(endOfMidrollAdBreakStartPosition)
                    } else {
                        addFirst(absoluteContentPositionMs)
                    }

                    val seekPosition: Long = removeLast()
                    player.seek(seekPosition, seekPreference)
                }
                // as above, preceded by the pre-roll
                401 -> {
                    //check preroll
                    if (hasPrerollAdBreak(timeline)) {
                        addFirst(0)
                    }

                    val endOfMidrollAdBreakStartPosition =
                        findMidrollAdBreakEndPriorToIfInAdBreak(absoluteContentPositionMs, timeline)

                    if (endOfMidrollAdBreakStartPosition > 0) {
                        addFirst(endOfMidrollAdBreakStartPosition)
                    } else {
                        addFirst(absoluteContentPositionMs)
                    }

                    // With a pre-roll and an empty deque beforehand, it holds [destination, 0], so
                    // this seeks to 0 and leaves the destination queued.
                    val seekPosition: Long = removeLast()
                    player.seek(seekPosition, seekPreference)
                }
                // mid-rolls per the fast forward rule, then the destination
                402 -> {
                    handleMidRollPolicyRule(absoluteContentPositionMs)
                    // add destination position
                    addFirst(absoluteContentPositionMs)
                    val seekPosition: Long = removeLast()
                    player.seek(seekPosition, seekPreference)
                }
                // pre-roll, mid-rolls per the fast forward rule, then the destination
                403 -> {
                    //check preroll
                    if (hasPrerollAdBreak(timeline)) {
                        addFirst(0)
                    }
                    handleMidRollPolicyRule(absoluteContentPositionMs)
                    // add destination position
                    addFirst(absoluteContentPositionMs)
                    // Example for 403 with rule 100, a pre-roll, mid-rolls returned as 30000 then
                    // 60000, playhead 10000 and destination 90000: the deque grows to [90000,
                    // 60000, 30000, 0], this seeks to 0 and leaves three targets queued.
                    val seekPosition: Long = removeLast()
                    player.seek(seekPosition, seekPreference)
                }
            }
        }
    }

}
