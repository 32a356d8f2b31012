package com.garsario.ui.youtube

import com.garsario.core.model.YtSearchItem
import kotlinx.coroutines.coroutineScope

// A query that fails contributes no results instead of aborting the whole search.
private suspend fun searchAllQueries(
    queries: List<String>,
    model: DownloadHistoryViewModel
): List<YtSearchItem> = coroutineScope {
    // Results are concatenated in query order; queries run one after another, not in parallel.
    queries.flatMap { singleQuery ->
        runCatching {
            // At most 20 results per query, so a three-query search yields up to 60 items,
            // duplicates included.
            model.graph.youtubeRepo.searchVideos(singleQuery, 20)
        }.getOrDefault(emptyList())
    }
}
