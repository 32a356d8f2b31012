package com.garsario.data.repo

/** Result of fetching and matching a playlist. */
data class MissingCheckOutcome(
    val totalPlaylist: Int = 0,
    val missingItems: List<MissingItem> = emptyList(),
    val allMatches: List<PlaylistMatcher.TrackMatch> = emptyList(),
    val error: String? = null,
    val fetchedAtMs: Long = 0
)
