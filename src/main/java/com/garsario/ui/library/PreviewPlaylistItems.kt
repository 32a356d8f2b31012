/*
 * Fetches a suggested playlist's items from its URL, and any thrown failure yields an empty list.
 */
package com.garsario.ui.library

import com.garsario.core.model.YtSearchItem

internal suspend fun LibraryIssuesViewModel.previewPlaylistItems(
    suggestion: LibraryIssuesViewModel.PlaylistSuggestion,
): List<YtSearchItem> =
    runCatching { graph.youtubeRepo.playlistItemsFromUrl(suggestion.url) }.getOrDefault(emptyList())
