package com.garsario.ui.stats

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

/** Stats: the largest download groups, the playlists, and the most frequent library and YouTube searches. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StatsScreen(onBack: () -> Unit, vm: StatsViewModel = viewModel()) {
    val tab by vm.tab.collectAsState()
    val loading by vm.loading.collectAsState()
    val groups by vm.topDownloaded.collectAsState()
    val playlists by vm.topPlaylists.collectAsState()
    val library by vm.topLibrarySearches.collectAsState()
    val youtube by vm.topYoutubeSearches.collectAsState()

    Scaffold(topBar = {
        TopAppBar(
            title = { Text("الإحصاءات") },
            navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) } },
            actions = { IconButton(onClick = { vm.refresh() }) { Icon(Icons.Filled.Refresh, null) } },
        )
    }) { pad ->
        Column(Modifier.padding(pad).fillMaxSize()) {
            TabRow(selectedTabIndex = tab.ordinal) {
                Tab(tab == StatsTab.DOWNLOADS, { vm.setTab(StatsTab.DOWNLOADS) }, text = { Text("التنزيلات") })
                Tab(tab == StatsTab.SEARCHES, { vm.setTab(StatsTab.SEARCHES) }, text = { Text("البحث") })
                Tab(tab == StatsTab.PLAYLISTS, { vm.setTab(StatsTab.PLAYLISTS) }, text = { Text("القوائم") })
            }
            if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
            LazyColumn(Modifier.fillMaxSize().padding(12.dp)) {
                when (tab) {
                    StatsTab.DOWNLOADS -> items(groups) { StatRow(it.name, "${it.fileCount} ملف · ${it.totalBytes / 1_048_576} MB") }
                    StatsTab.PLAYLISTS -> items(playlists) { StatRow(it.name, "${it.fileCount} ملف · ${it.totalBytes / 1_048_576} MB") }
                    StatsTab.SEARCHES -> {
                        item { Text("بحث المكتبة", style = MaterialTheme.typography.titleSmall) }
                        items(library) { StatRow(it.query, "${it.count}×") }
                        item { Text("بحث يوتيوب", style = MaterialTheme.typography.titleSmall) }
                        items(youtube) { StatRow(it.query, "${it.count}×") }
                    }
                }
            }
        }
    }
}

@Composable
private fun StatRow(name: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Text(name, Modifier.weight(1f))
        Text(value, color = MaterialTheme.colorScheme.primary)
    }
}
