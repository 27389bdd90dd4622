/*
 * Classifies where an ad break falls in the content.
 */
package com.ixletor.vstb7.player.ad

/** Where an ad break sits in the content. */
enum class AdContentTimePosition { PREROLL, MIDROLL, POSTROLL }

/** A break's content time in seconds as the ad service gives it: 0 is a pre-roll, -1 a post-roll. */
fun Double.contentTimeToAdContentTimePosition(): AdContentTimePosition = when {
    this == 0.0 -> AdContentTimePosition.PREROLL
    // Any negative value, not just -1, counts as post-roll; 0.5 is mid-roll.
    this < 0 -> AdContentTimePosition.POSTROLL
    else -> AdContentTimePosition.MIDROLL
}
