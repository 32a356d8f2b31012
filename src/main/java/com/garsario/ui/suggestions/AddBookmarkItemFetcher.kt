package com.garsario.ui.suggestions

import com.garsario.core.model.YtSearchItem

/** Fetches the item for a URL, or null if the lookup fails. */
internal class AddBookmarkItemFetcher(private val model: SuggestionsViewModel, private val url: String) {
    /**
     * runCatching also catches CancellationException, so a cancelled lookup returns null instead
     * of propagating.
     */
    suspend operator fun invoke(): YtSearchItem? = runCatching { model.repo.videoItemFromUrl(url) }.getOrNull()
}
