/*
 * Contract for the rule handlers that the policy handler drives.
 */
package com.ixletor.vstb7.player.ad.cuepoint.policy

import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.ad.AdBreakInfo
import com.ixletor.vstb7.player.model.SeekPreference

/** Applies an ad playback rule to a seek: seeks [player] and queues the positions still to visit. */
internal interface PolicyRuleHandler {
    val player: Player
    val timeline: List<AdBreakInfo>
    val seekPreference: SeekPreference?
    val seekPositionProcessor: ArrayDeque<Long>

    fun handlePolicyRule(policyRule: Int, absoluteContentPositionMs: Long)
}
