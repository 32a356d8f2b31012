/*
 * Holds one immutable snapshot of the suggestions screen: the selected tab, four content lists, a
 * set of ids, four loading or fetching flags, two text inputs, and an optional status message.
 */
package com.garsario.ui.suggestions

import com.garsario.core.model.CommunitySuggestion
import com.garsario.core.model.WatchHistoryEntry
import com.garsario.core.model.YtSearchItem
import com.garsario.data.suggestions.Bookmark

/**
 * Every property has a default, so SuggestionsUiState() is an empty, idle state; use the data
 * class copy() to change only some fields.
 */
data class SuggestionsUiState(
    val tab: SugTab = SugTab.BOOKMARKS,
    val bookmarks: List<Bookmark> = emptyList(),
    val smartItems: List<YtSearchItem> = emptyList(),
    val community: List<CommunitySuggestion> = emptyList(),
    val watchHistory: List<WatchHistoryEntry> = emptyList(),
    val mySuggestionIds: Set<Long> = emptySet(),
    val loadingSmart: Boolean = false,
    val loadingCommunity: Boolean = false,
    val addUrlText: String = "",
    val fetchingById: Boolean = false,
    val communityUrlText: String = "",
    val fetchingCommunity: Boolean = false,
    val statusToast: String? = null,
)
