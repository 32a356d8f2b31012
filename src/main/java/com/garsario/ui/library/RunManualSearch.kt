/*
 * Searches videos for the query, or returns an empty list if the search throws.
 */
package com.garsario.ui.library

import com.garsario.core.model.YtSearchItem

internal suspend fun SmartLinkViewModel.manualSearch(query: String): List<YtSearchItem> = try {
    graph.youtubeRepo.searchVideos(query, 15)
} catch (_: Throwable) {
    emptyList()
}
