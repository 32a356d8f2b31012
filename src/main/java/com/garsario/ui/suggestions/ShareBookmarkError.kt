/*
 * Posts a bookmark's fields with the given install id as a community suggestion, returning
 * postCommunitySuggestion's String? result.
 */
package com.garsario.ui.suggestions

import com.garsario.data.suggestions.Bookmark

internal class ShareBookmarkError(
    private val model: SuggestionsViewModel,
    private val bookmark: Bookmark,
    private val installId: String,
) {
    /**
     * No runCatching here, so exceptions from the post reach the caller.
     */
    suspend operator fun invoke(): String? =
        model.supabase.postCommunitySuggestion(
            ytUrl = bookmark.ytUrl,
            title = bookmark.title,
            thumbnailUrl = bookmark.thumbnailUrl,
            channelName = bookmark.channelName,
            installId = installId,
            isPlaylist = bookmark.isPlaylist,
        )
}
