/*
 * Posts an item as a community suggestion, with the playlist flag set whenever the URL contains
 * list=.
 */
package com.garsario.ui.suggestions

import com.garsario.core.model.YtSearchItem

internal suspend fun SuggestionsViewModel.submitCommunityByUrlError(
    url: String,
    item: YtSearchItem,
    installId: String,
): String? = supabase.postCommunitySuggestion(
    url, item.title, item.thumbnailUrl, item.channelName, installId, url.contains("list="),
)
