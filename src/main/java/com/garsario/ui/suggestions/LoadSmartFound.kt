package com.garsario.ui.suggestions

import com.garsario.core.model.YtSearchItem

/** Searches videos for a query; an empty list if the search fails. */
internal class LoadSmartFound(private val model: SuggestionsViewModel, private val q: String) {
    suspend operator fun invoke(): List<YtSearchItem> =
        runCatching {
            // At most 8 results are requested; a thrown error becomes an empty list.
            model.repo.searchVideos(q, 8)
        }.getOrElse { emptyList() }
}
