/*
 * Shows the user's favorites in two tabs, YouTube entries and local files, both read as state from
 * a FavoritesViewModel. A remembered tab index picks which list is drawn under the TabRow, and
 * each list's remove callback goes straight back to the view model. When the view model updates
 * its flows, the screen recomposes with the new lists. An empty list shows a centered hint instead
 * of a LazyColumn.
 */
package com.garsario.ui.favorites

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garsario.data.db.HistoryEntryEntity
import com.garsario.data.db.YoutubeFavoriteEntity

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FavoritesScreen(
    onBack: () -> Unit,
    vm: FavoritesViewModel = viewModel()
) {
    // collectAsState recomposes the screen on every emission, so a removal appears once the view
    // model's flow emits the shorter list.
    val ytFavs    by vm.ytFavorites.collectAsState()
    val localFavs by vm.localFavorites.collectAsState()
    // Index 0 is the YouTube tab and 1 the local tab; plain remember keeps the choice across
    // recompositions only.
    var tab by remember { mutableIntStateOf(0) }

    Scaffold(topBar = { CenterAlignedTopAppBar(title = { FavoritesTitle() }, navigationIcon = { FavoritesBackButton(onBack) }) }
    ) { padding ->
        Column(modifier = Modifier.padding(padding)) {
            TabRow(selectedTabIndex = tab) {
                FavoritesTabs(tab = tab, onTabChange = { tab = it }, ytFavs = ytFavs, localFavs = localFavs)
            }
            // Any index other than 0 or 1 draws nothing below the tabs.
            when (tab) {
                0 -> YtFavoritesTab(ytFavs) { vid -> vm.removeYtFavorite(vid) }
                1 -> LocalFavoritesTab(localFavs) { path -> vm.removeLocalFavorite(path) }
            }
        }
    }
}

@Composable
private fun YtFavoritesTab(items: List<YoutubeFavoriteEntity>, onRemove: (String) -> Unit) {
    val uriHandler = LocalUriHandler.current
    // The early return skips the LazyColumn entirely.
    if (items.isEmpty()) { EmptyHint("لا يوجد مفضلات من YouTube بعد\nاضغط ❤ على أي فيديو أو قائمة تشغيل"); return }
    LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Keying by videoId keeps each row's state attached to its video; two entries with the
        // same videoId would give duplicate keys, which LazyColumn rejects.
        items(items, key = { it.videoId }) { item -> YtFavoriteItem(item, uriHandler, onRemove) }
    }
}

@Composable
private fun LocalFavoritesTab(items: List<HistoryEntryEntity>, onRemove: (String) -> Unit) {
    if (items.isEmpty()) { EmptyHint("لا يوجد ملفات مفضلة بعد\nاضغط ❤ على أي ملف في المكتبة"); return }
    LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Prefixing the index keeps keys unique even when localPath repeats, e.g. "/a" at
        // positions 0 and 3 gives "0:/a" and "3:/a".
        itemsIndexed(items, key = { i, e -> "$i:${e.localPath}" }) { _, e -> LocalFavoriteItem(e, onRemove) }
    }
}

@Composable
private fun EmptyHint(text: String) {
    // fillMaxSize lets the Box take the space left under the tabs, so the hint is centered there.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(text = text, modifier = Modifier.padding(32.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    }
}
