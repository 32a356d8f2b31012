/*
 * Narrows search results to the single item type chosen by the browse filter, keeping their
 * original order.
 */
package com.garsario.ui.youtube

import com.garsario.core.model.ItemType
import com.garsario.core.model.YtSearchItem

fun filteredResults(list: List<YtSearchItem>, filter: BrowseFilter): List<YtSearchItem> {
    return when (filter) {
        // ALL returns the same list object, not a copy.
        BrowseFilter.ALL       -> list
        BrowseFilter.VIDEOS    -> list.filter { it.itemType == ItemType.VIDEO }
        BrowseFilter.CHANNELS  -> list.filter { it.itemType == ItemType.CHANNEL }
        BrowseFilter.PLAYLISTS -> list.filter { it.itemType == ItemType.PLAYLIST }
    }
}
