/*
 * Contract for a numbered set of ad playback rules.
 */
package com.ixletor.vstb7.player.ad

/** How a player plays ad breaks around seeks: the policy's rule numbers. */
interface AdPlaybackPolicy {
    val adPlaybackRules: List<Int>
}
