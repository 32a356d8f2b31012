package com.garsario.ui.youtube

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garsario.GarsaRioApp
import com.garsario.R
import com.garsario.ui.components.AppCard
import com.garsario.ui.components.AppTopBar
import com.garsario.ui.theme.AppSpacing
import kotlinx.coroutines.flow.update

/**
 * The links analyzed before, newest first. Tapping one hands its link to the YouTube tab and opens it
 * ([onOpen]); the clear action empties the list.
 */
@Composable
fun AnalysisHistoryScreen(onBack: () -> Unit, onOpen: () -> Unit, vm: AnalysisHistoryViewModel = viewModel()) {
    val entries by vm.entries.collectAsState()
    val graph = (LocalContext.current.applicationContext as GarsaRioApp).graph
    Scaffold(topBar = { AppTopBar(stringResource(R.string.analysis_history_title), onBack) }) { pad ->
        LazyColumn(
            Modifier.fillMaxSize().padding(pad),
            contentPadding = PaddingValues(AppSpacing.md),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.sm),
        ) {
            if (entries.isEmpty()) {
                item { Text(stringResource(R.string.analysis_history_empty), color = MaterialTheme.colorScheme.outline) }
            } else {
                item { TextButton(onClick = vm::clearAll) { Text(stringResource(R.string.analysis_history_clear)) } }
            }
            items(entries, key = { it.id }) { e ->
                AppCard(Modifier.clickable { graph.pendingYoutubeUrl.update { it + e.ytUrl }; onOpen() }) {
                    Text(e.title.ifBlank { e.ytUrl }, style = MaterialTheme.typography.titleSmall)
                    Text(
                        if (e.isPlaylist) stringResource(R.string.analysis_history_playlist, e.itemCount) else e.ytUrl,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}
