package com.news.dallalor

/**
 * A subtitle track of a player: a text track of the stream ("track_<group>_<track>") or an external
 * SubRip file ("external_subtitle").
 */
data class SubtitleTrack(
    val id: String,
    val url: String,
    val language: String,
    val label: String,
    val mimeType: String,
    val isDefault: Boolean,
    val isEmbedded: Boolean
)
