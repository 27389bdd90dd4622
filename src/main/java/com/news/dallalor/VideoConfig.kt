package com.news.dallalor

/**
 * What Flutter's "play" call asks for: the stream (a plain URL, or QuickPlay content by contentId),
 * its ads, subtitles and the programme metadata sent back in events.
 */
data class VideoConfig(
    val streamUrl: String,
    val adUrl: String?,
    val autoPlay: Boolean,
    val showAds: Boolean,
    val adType: String,
    val fullscreen: Boolean,
    val bitmovinKey: String,
    val bitmovinAnalyticsKey: String,
    val videoType: String,
    val contentName: String,
    val onNowProgramTitle: String,
    val onNextProgramTitle: String,
    val onNowEndDate: String,
    val onNextStartDate: String,
    val callLetters: String,
    val subtitleUrl: String?,
    val subtitlesEnabled: Boolean,
    val useQuickPlay: Boolean,
    val contentId: String?,
    val catalogType: String?
)
