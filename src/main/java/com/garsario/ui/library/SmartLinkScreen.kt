/*
 * Drives a resolve, review and apply flow from the SmartLinkViewModel state. Idle offers a start,
 * Running shows progress, Review lists candidate groups and unlinked entries, and Applied reports
 * the count and resets. In Review the chosen SmartLinkFilter is applied locally to copies of each
 * group's candidates. Confirmation marks, retry and share status are read per row through view
 * model calls. Manual search opens a dialog whenever manualSearchTarget is non-null, and a chosen
 * result goes back to the view model with the group label and local path.
 */
package com.garsario.ui.library

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garsario.core.model.LinkCandidate

/** Smart link: resolve unlinked library entries to YouTube, review the candidates, apply or ignore them. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SmartLinkScreen(onBack: () -> Unit, vm: SmartLinkViewModel = viewModel()) {
    val state by vm.state.collectAsState()
    val filter by vm.filter.collectAsState()
    val target by vm.manualSearchTarget.collectAsState()

    Scaffold(topBar = {
        TopAppBar(
            title = { Text("الربط الذكي") },
            navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) } },
        )
    }) { pad ->
        Column(Modifier.padding(pad).fillMaxSize().padding(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            when (val s = state) {
                SmartLinkState.Idle -> {
                    Text("يبحث في يوتيوب عن ملفات المكتبة غير المربوطة: المجلدات كقوائم تشغيل ثم كل ملف وحده.")
                    Button(onClick = { vm.startResolve() }) { Text("ابدأ الربط الذكي") }
                }
                is SmartLinkState.Running -> {
                    // Shows the done and total counts, such as 12 / 40, and the current title; the
                    // bar stays indeterminate.
                    Text("${s.done} / ${s.total}  ${s.currentTitle}")
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                }
                is SmartLinkState.Applied -> {
                    Text("✓ رُبط ${s.linked.size} ملف")
                    Button(onClick = { vm.reset() }) { Text("جولة جديدة") }
                }
                is SmartLinkState.Review -> {
                    s.toast?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
                    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        // Chip labels are the raw enum names.
                        SmartLinkFilter.entries.forEach { f -> FilterChip(filter == f, { vm.setFilter(f) }, { Text(f.name) }) }
                    }
                    // The 0.75 split is inclusive for HIGH, so 0.75 is high and 0.74 low.
                    // UNCONFIRMED asks the view model, passing the candidate's own flag. UNLINKED
                    // hides every candidate, so only unlinked entries remain. Any other filter
                    // keeps all candidates.
                    fun shown(c: LinkCandidate) = when (filter) {
                        SmartLinkFilter.HIGH_CONFIDENCE -> c.confidence >= 0.75
                        SmartLinkFilter.LOW_CONFIDENCE -> c.confidence < 0.75
                        SmartLinkFilter.UNCONFIRMED -> !vm.candidateConfirmed(c.entry.localPath, c.confirmed)
                        SmartLinkFilter.UNLINKED -> false
                        else -> true
                    }
                    // PLAYLISTS first drops groups with a blank playlist URL. Candidates are then
                    // filtered on copies, and groups left with none are removed; under UNLINKED,
                    // for example, no group shows.
                    val groups = s.groups.filter { filter != SmartLinkFilter.PLAYLISTS || it.playlistUrl.isNotBlank() }
                        .map { it.copy(candidates = it.candidates.filter(::shown)) }.filter { it.candidates.isNotEmpty() }
                    Row {
                        // Apply receives the unfiltered groups and is enabled on them, so the
                        // filter changes only what is shown.
                        Button(onClick = { vm.applyConfirmed(s.groups) }, enabled = s.groups.isNotEmpty()) { Text("طبّق المؤكد") }
                        TextButton(onClick = { vm.startResolve() }) { Text("أعد البحث") }
                    }
                    LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        items(groups) { g ->
                            Card(Modifier.fillMaxWidth()) {
                                Column(Modifier.padding(8.dp)) {
                                    Text(g.label + if (g.playlistTitle.isNotBlank()) " ← ${g.playlistTitle}" else "", style = MaterialTheme.typography.titleSmall)
                                    g.candidates.forEach { c ->
                                        val confirmed = vm.candidateConfirmed(c.entry.localPath, c.confirmed)
                                        Row(verticalAlignment = Alignment.CenterVertically) {
                                            Checkbox(confirmed, { vm.toggleConfirmed(c.entry.localPath, confirmed) })
                                            Text("${c.entry.filename} → ${c.matchedTitle} (${c.confidencePct}%)", Modifier.weight(1f),
                                                maxLines = 2, overflow = TextOverflow.Ellipsis)
                                            // Manual search receives the group label, the entry's
                                            // local path and its title.
                                            TextButton(onClick = { vm.openManualSearch(g.label, c.entry.localPath, c.entry.title) }) { Text("بحث") }
                                        }
                                    }
                                    Row {
                                        TextButton(onClick = { vm.ignoreGroup(g) }) { Text("تجاهل القائمة") }
                                        // Sharing appears only for groups with a playlist URL, and
                                        // its label follows shareStatus for the group label.
                                        if (g.playlistUrl.isNotBlank()) TextButton(onClick = { vm.sharePlaylist(g) }) {
                                            Text(when (vm.shareStatus(g.label)) { ShareStatus.DONE -> "تمت المشاركة"; ShareStatus.ERROR -> "تعذّرت المشاركة"; else -> "مشاركة" })
                                        }
                                    }
                                }
                            }
                        }
                        // Unlinked entries list under ALL and UNLINKED only. Retry is disabled
                        // while the view model reports this path as retrying, and a blank
                        // subfolder becomes a dash as the group label for manual search.
                        if (filter == SmartLinkFilter.ALL || filter == SmartLinkFilter.UNLINKED) items(s.unlinkedEntries) { e ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text("✗ ${e.filename}", Modifier.weight(1f), maxLines = 2, overflow = TextOverflow.Ellipsis)
                                TextButton(onClick = { vm.retryResolveEntry(e) }, enabled = !vm.isRetrying(e.localPath)) { Text("أعد") }
                                TextButton(onClick = { vm.openManualSearch(e.subFolder.ifBlank { "—" }, e.localPath, e.title) }) { Text("بحث") }
                            }
                        }
                    }
                }
            }
        }
    }

    // Closing goes through closeManualSearch.
    target?.let { t -> ManualSearchDialog(t, vm) }
}

@Composable
private fun ManualSearchDialog(target: ManualSearchTarget, vm: SmartLinkViewModel) {
    val results by vm.manualSearchResults.collectAsState()
    val searching by vm.manualSearching.collectAsState()
    // The field starts from the target's default query.
    val query = remember { mutableStateOf(target.defaultQuery) }
    AlertDialog(
        onDismissRequest = { vm.closeManualSearch() },
        title = { Text("بحث يدوي") },
        text = {
            LazyColumn(Modifier.heightIn(max = 420.dp)) {
                item {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(query.value, { query.value = it }, Modifier.weight(1f), singleLine = true)
                        // Search is disabled while a manual search runs.
                        TextButton(onClick = { vm.runManualSearch(query.value) }, enabled = !searching) { Text("بحث") }
                    }
                }
                // Tapping a result sends it, with the target's group label and path, to
                // applyManualMatch; the dialog does not close itself here.
                items(results) { r ->
                    TextButton(onClick = { vm.applyManualMatch(target.groupLabel, target.localPath, r) }) {
                        Text("${r.title} · ${r.channelName} · ${r.durationStr}")
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = { vm.closeManualSearch() }) { Text("إغلاق") } },
    )
}
