package com.garsario.ui.library

import com.garsario.core.model.YtSearchItem

/**
 * Run a playlist-only YouTube search for up to 20 results. Returns an
 * empty list if the search fails.
 */
internal suspend fun LibraryIssuesViewModel.playlistSearchResults(query: String): List<YtSearchItem> =
    runCatching { graph.youtubeRepo.searchVideos(query, 20, graph.youtubeRepo.INNERTUBE_FILTER_PLAYLISTS) }.getOrDefault(emptyList())
