/*
 * Posts an item as a community suggestion, setting the playlist flag from its type instead of the
 * URL.
 */
package com.garsario.ui.suggestions

import com.garsario.core.model.ItemType
import com.garsario.core.model.YtSearchItem

internal suspend fun SuggestionsViewModel.submitToCommunityError(
    url: String,
    item: YtSearchItem,
    installId: String,
): String? = supabase.postCommunitySuggestion(
    url, item.title, item.thumbnailUrl, item.channelName, installId,
    item.itemType == ItemType.PLAYLIST,
)
