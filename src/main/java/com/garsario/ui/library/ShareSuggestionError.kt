package com.garsario.ui.library

/**
 * Posts the playlist as a suggestion, with the group label as title when the playlist title is blank.
 */
internal suspend fun SmartLinkViewModel.shareSuggestionError(group: CandidateGroup, channelName: String, installId: String): String? = graph.supabase.postCommunitySuggestion(
    ytUrl = group.playlistUrl,
    title = group.playlistTitle.ifBlank { group.label },
    thumbnailUrl = "",
    channelName = channelName,
    installId = installId,
    isPlaylist = true,
)
