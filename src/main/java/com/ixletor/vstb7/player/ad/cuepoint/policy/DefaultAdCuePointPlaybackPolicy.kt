/*
 * A mutable holder of ad playback rule numbers.
 */
package com.ixletor.vstb7.player.ad.cuepoint.policy

import com.ixletor.vstb7.player.ad.AdPlaybackPolicy

/**
 * Ad playback rules by number. Of them, the handler applies the fast forward rule (100 every mid-roll
 * passed, 101 the first, 102 the last) and the seek rule (400 to 403, see AutoseekPolicyRuleHandler).
 */
class DefaultAdCuePointPlaybackPolicy : AdPlaybackPolicy {
    override var adPlaybackRules: List<Int> = emptyList()
        private set

    /**
     * Replaces the whole list: setAdPlaybackRules(101, 402) gives [101, 402], and calling it with
     * no arguments clears it.
     */
    fun setAdPlaybackRules(vararg rules: Int) {
        adPlaybackRules = rules.toList()
    }
}
