package com.garsario.ui.library

import com.garsario.core.model.LinkCandidate

/** One playlist: a label and its link candidates, together with
    the playlist's original URL and title. */
data class CandidateGroup(
    val label: String,
    val playlistUrl: String = "",      // original playlist URL
    val playlistTitle: String = "",    // original playlist title
    val candidates: List<LinkCandidate>,
)
