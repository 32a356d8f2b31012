package com.garsario.ui.library

/**
 * Posts anonymously, with the group label as title when the playlist title is blank.
 */
private suspend fun SmartLinkViewModel.shareSuggestionError(group: CandidateGroup, channelName: String, installId: String): String? = graph.supabase.postCommunitySuggestion(
    playlistUrl = group.playlistUrl,
    title = group.playlistTitle.ifBlank { group.label },
    note = "",
    channel = channelName,
    installId = installId,
    anonymous = true,
)
