/*
 * Draws a horizontally scrollable row of filter chips that narrows browse results by item type.
 * Videos, channels and playlists in the current results are counted, and each count decides
 * whether its chip appears; the ALL chip is always drawn. Selection is read from the filter State,
 * and a click only calls setFilter on the view model, so the highlight moves once the model
 * updates that State.
 */
package com.garsario.ui.youtube

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.garsario.core.model.ItemType
import com.garsario.core.model.YtSearchItem

// Row of result filters; a type chip is only shown when the results contain that type.
@Composable
internal fun LazyItemScope.YoutubeBrowseFilterChips(
    results: State<List<YtSearchItem>>,
    model: YoutubeBrowseViewModel,
    filter: State<BrowseFilter>
) {
    // Each count makes its own pass over the list, and reading results.value here makes this
    // composable recompose when the results change.
    val videoCount = results.value.count { it.itemType == ItemType.VIDEO }
    val channelCount = results.value.count { it.itemType == ItemType.CHANNEL }
    val playlistCount = results.value.count { it.itemType == ItemType.PLAYLIST }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        FilterChip(
            selected = filter.value == BrowseFilter.ALL,
            onClick = { model.setFilter(BrowseFilter.ALL) },
            label = { allChipLabel(results) },
        )
        // With 3 videos, 2 channels and 0 playlists, the row shows ALL, Videos and Channels. If
        // PLAYLISTS is the selected filter at that point, no chip is highlighted.
        if (videoCount > 0) FilterChip(
            selected = filter.value == BrowseFilter.VIDEOS,
            onClick = { model.setFilter(BrowseFilter.VIDEOS) },
            label = { videosChipLabel(videoCount) },
            leadingIcon = { videosChipIcon() },
        )
        if (channelCount > 0) FilterChip(
            selected = filter.value == BrowseFilter.CHANNELS,
            onClick = { model.setFilter(BrowseFilter.CHANNELS) },
            label = { channelsChipLabel(channelCount) },
            leadingIcon = { channelsChipIcon() },
        )
        if (playlistCount > 0) FilterChip(
            selected = filter.value == BrowseFilter.PLAYLISTS,
            onClick = { model.setFilter(BrowseFilter.PLAYLISTS) },
            label = { playlistsChipLabel(playlistCount) },
            leadingIcon = { playlistsChipIcon() },
        )
    }
}
