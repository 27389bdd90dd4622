/*
 * Routes seeks through the ad playback policy once a timeline of ad breaks is known.
 */
package com.ixletor.vstb7.player.ad.cuepoint.policy

import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.ad.AdBreakInfo
import com.ixletor.vstb7.player.ad.AdPlaybackPolicy
import com.ixletor.vstb7.player.ad.cuepoint.policy.autoseek.AutoseekPolicyRuleHandler

/**
 * Applies [adPlaybackPolicy] to seeks on [player] over the ad breaks of [setTimeline]: a seek goes to
 * the first position its seek rule queues, and each ad break's end moves on to the next one.
 */
class DefaultAdCuePointPlaybackPolicyHandler(
    private val player: Player,
    private val adPlaybackPolicy: AdPlaybackPolicy
) {
    /**
     * Null until setTimeline runs; until then every seek is a plain player seek.
     */
    private var ruleHandler: PolicyRuleHandler? = null

    fun setTimeline(timeline: List<AdBreakInfo>) {
        // The first rule in 100..199 picks the fast-forward behaviour, or 100 if there is none;
        // rules [101, 402] give 101. This choice is fixed until the next setTimeline.
        val fastForwardRule = adPlaybackPolicy.adPlaybackRules.firstOrNull { it in 100..199 } ?: 100
        ruleHandler = AutoseekPolicyRuleHandler(player, timeline, null, fastForwardRule)
    }

    fun seek(positionMs: Long) {
        val handler = ruleHandler
        // Read on every seek, so a change to the seek rule applies at once.
        val seekRule = adPlaybackPolicy.adPlaybackRules.firstOrNull { it in 400..499 }
        if (handler == null || seekRule == null) {
            player.seek(positionMs)
        } else {
            handler.handlePolicyRule(seekRule, positionMs)
        }
    }

    fun onAdBreakEnded() {
        val handler = ruleHandler ?: return
        // Positions are taken from the back of the queue, one for each ended break.
        handler.seekPositionProcessor.removeLastOrNull()?.let { player.seek(it, handler.seekPreference) }
    }
}
