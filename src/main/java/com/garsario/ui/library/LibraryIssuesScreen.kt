/*
 * Shows library problems from LibraryIssuesViewModel in two tabs, duplicate groups and incomplete
 * playlists. After the Scaffold it layers three dialogs: the missing-items sheet, an
 * audio-or-video choice for queuing downloads, and the manual playlist picker. The tab, issues,
 * verification results and sheet all live in view model flows. Local remembered state holds only
 * the playlist being linked and the items waiting for the audio-or-video choice. Duplicates render
 * as single groups or as clusters of groups sharing folder keys, and each action goes straight to
 * the view model.
 */
package com.garsario.ui.library

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garsario.core.model.DuplicateGroup
import com.garsario.core.model.IncompletePlaylist
import kotlinx.coroutines.launch

/** Library issues: duplicate groups and incomplete playlists, with path repair and a manual playlist link. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LibraryIssuesScreen(onBack: () -> Unit, vm: LibraryIssuesViewModel = viewModel()) {
    val issues by vm.issues.collectAsState()
    val loading by vm.isLoading.collectAsState()
    val tab by vm.tab.collectAsState()
    val message by vm.message.collectAsState()
    val repairing by vm.repairing.collectAsState()
    // verified maps a playlist key from vm.keyOf to its verification outcome, and verifying holds
    // the keys still being checked; each playlist row reads both.
    val verified by vm.verifiedMissing.collectAsState()
    val verifying by vm.verifying.collectAsState()
    val sheet by vm.missingItemsSheet.collectAsState()
    // This scope is cancelled when the screen leaves composition, and that also cancels a refresh
    // in progress.
    val scope = rememberCoroutineScope()
    // A non-null playlist opens the manual picker, whose close callback sets this back to null.
    val manualFor = remember { mutableStateOf<IncompletePlaylist?>(null) }
    // Holds the items picked in the missing-items sheet until the audio-or-video choice queues
    // them and clears it.
    val downloadTarget = remember { mutableStateOf<MissingDownloadTarget?>(null) }

    // Path repair is disabled while a repair runs, and refresh is disabled while loading. Refresh
    // clears the rescan caches and then rescans inside one coroutine, so the rescan only starts
    // after the clear returns.
    Scaffold(topBar = {
        TopAppBar(
            title = { Text("مشاكل المكتبة") },
            navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) } },
            actions = {
                IconButton(onClick = { vm.repairPaths() }, enabled = !repairing) { Icon(Icons.Filled.Build, "إصلاح المسارات") }
                IconButton(onClick = { scope.launch { vm.clearRescanCaches(); vm.rescan() } }, enabled = !loading) {
                    Icon(Icons.Filled.Refresh, "إعادة الفحص")
                }
            },
        )
    }) { pad ->
        Column(Modifier.padding(pad).fillMaxSize()) {
            // One indeterminate bar serves both loading and repairing.
            if (loading || repairing) LinearProgressIndicator(Modifier.fillMaxWidth())
            // Tapping the message clears it through the view model.
            message?.let { Text(it, Modifier.padding(12.dp).clickable { vm.clearMessage() }, color = MaterialTheme.colorScheme.primary) }
            // Before the first result, issues is null, so both lists are empty and both tab titles
            // show a count of 0.
            val duplicates = issues?.duplicates.orEmpty()
            val playlists = issues?.incompletePlaylists.orEmpty()
            // The tab index is the enum ordinal, so the two tabs must stay in IssuesTab's
            // declaration order.
            TabRow(selectedTabIndex = tab.ordinal) {
                Tab(tab == IssuesTab.DUPLICATES, { vm.setTab(IssuesTab.DUPLICATES) }, text = { Text("المكرر (${duplicates.size})") })
                Tab(tab == IssuesTab.INCOMPLETE, { vm.setTab(IssuesTab.INCOMPLETE) }, text = { Text("القوائم الناقصة (${playlists.size})") })
            }
            LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (tab == IssuesTab.DUPLICATES) {
                    // Items carry no keys, so rows are matched by position when the list changes.
                    items(buildDuplicateListItems(duplicates)) { item ->
                        when (item) {
                            is DuplicateListItem.Single -> DuplicateGroupCard(item.group, vm)
                            is DuplicateListItem.Cluster -> Card(Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
                                Column(Modifier.padding(12.dp)) {
                                    // A cluster card lists its groups and offers one delete button
                                    // per folder key, each passing all of the cluster's groups
                                    // with that key to the view model.
                                    Text("${item.cluster.groups.size} تكرار بين: ${item.cluster.folderKeys.joinToString(" · ")}")
                                    // first() throws on an empty list, so every group in a cluster
                                    // must hold at least one entry.
                                    item.cluster.groups.forEach { g -> Text("• " + g.entries.first().title, maxLines = 1, overflow = TextOverflow.Ellipsis) }
                                    item.cluster.folderKeys.forEach { key ->
                                        TextButton(onClick = { vm.deleteFolderAcrossGroups(item.cluster.groups, key) }) {
                                            // A blank folder key gets a fixed label in place of an
                                            // empty name.
                                            Text("احذف نسخ \"${key.ifBlank { "الرئيسي" }}\"")
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    items(playlists) { p ->
                        val key = vm.keyOf(p)
                        val outcome = verified[key]
                        Card(Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
                            Column(Modifier.padding(12.dp)) {
                                Text(p.subFolder, style = MaterialTheme.typography.titleSmall)
                                // The missing part appears only when missingNumbers is non-empty;
                                // with 8 files and missing numbers [3, 5], it lists "3, 5" after
                                // the count.
                                Text("${p.downloadedCount} ملف" + if (p.missingNumbers.isNotEmpty()) " — ناقص: ${p.missingNumbers.joinToString(", ")}" else "")
                                // The order matters. A check in progress wins over any stored
                                // outcome, and no outcome leaves the line blank. An error replaces
                                // the counts; otherwise the line shows missing items against the
                                // playlist total.
                                Text(when {
                                    key in verifying -> "جارٍ التحقق من يوتيوب…"
                                    outcome == null -> ""
                                    outcome.error != null -> outcome.error
                                    else -> "ناقص ${outcome.missingItems.size} من ${outcome.totalPlaylist} في القائمة"
                                })
                                Row {
                                    // Opening the sheet and re-verifying go to the view model,
                                    // while manual linking only sets manualFor.
                                    TextButton(onClick = { vm.openMissingItemsSheet(p) }) { Text("المقاطع الناقصة") }
                                    TextButton(onClick = { vm.retryVerification(p) }) { Text("أعد التحقق") }
                                    TextButton(onClick = { manualFor.value = p }) { Text("ربط يدوي") }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // The sheet shows while the view model's sheet state is non-null and closes only through
    // closeMissingItemsSheet.
    sheet?.let { s ->
        AlertDialog(
            onDismissRequest = { vm.closeMissingItemsSheet() },
            title = { Text("الناقص من ${s.folderName}") },
            text = {
                LazyColumn(Modifier.heightIn(max = 420.dp)) {
                    // While checking, the bar sits above the current outcome's error and items,
                    // which stay listed.
                    if (s.checking) item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
                    s.outcome.error?.let { item { Text(it) } }
                    // Each row queues one item. Download all stays enabled while any missing item
                    // is not yet queued, and both paths first go through the audio-or-video
                    // choice.
                    items(s.outcome.missingItems) { mi ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("${mi.playlistIndex}. ${mi.item.title}", Modifier.weight(1f))
                            // A queued video id shows a check mark instead of a button, so that
                            // item cannot be picked again from its row.
                            if (mi.item.videoId in s.queuedVideoIds) Text("✓")
                            else TextButton(onClick = { downloadTarget.value = MissingDownloadTarget(listOf(mi), false) }) { Text("نزّل") }
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { downloadTarget.value = MissingDownloadTarget(s.outcome.missingItems, true) },
                    enabled = s.outcome.missingItems.any { it.item.videoId !in s.queuedVideoIds }) { Text("نزّل الكل") }
            },
            dismissButton = {
                Row {
                    // Refresh asks the view model to reload the sheet, and the dialog stays open.
                    TextButton(onClick = { vm.refreshMissingItemsSheet() }) { Text("تحديث") }
                    TextButton(onClick = { vm.closeMissingItemsSheet() }) { Text("إغلاق") }
                }
            },
        )
    }

    // Both buttons queue and then clear the target, which closes this dialog; dismissing it clears
    // the target without queuing anything.
    downloadTarget.value?.let { t ->
        fun queue(isAudio: Boolean) {
            // Audio passes the code "audio128" and video passes "360".
            val code = if (isAudio) "audio128" else "360"
            // A bulk target calls the sheet-wide download, which receives no item list; a single
            // target passes its one item.
            if (t.isBulk) vm.downloadAllMissingInSheet(isAudio, code) else vm.downloadMissingItem(t.items.first(), isAudio, code)
            downloadTarget.value = null
        }
        AlertDialog(
            onDismissRequest = { downloadTarget.value = null },
            title = { Text("تنزيل ${t.items.size} مقطع") },
            confirmButton = { TextButton(onClick = { queue(true) }) { Text("صوت") } },
            dismissButton = { TextButton(onClick = { queue(false) }) { Text("فيديو") } },
        )
    }

    // The picker shows while manualFor is set and clears it on close.
    manualFor.value?.let { p -> ManualPlaylistPicker(p, vm) { manualFor.value = null } }
}

/**
 * Card for one duplicate group. Each entry can be deleted on its own, and the group can be
 * dismissed or handed whole to deleteFolderGroup. Only groups whose id starts with "vid_" offer
 * clearMislinkedGroup.
 */
@Composable
private fun DuplicateGroupCard(group: DuplicateGroup, vm: LibraryIssuesViewModel) {
    Card(Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
        Column(Modifier.padding(12.dp)) {
            Text(group.reason, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
            group.entries.forEach { e ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A blank subfolder shows as a dash before the filename.
                    Text("${e.subFolder.ifBlank { "—" }} / ${e.filename}", Modifier.weight(1f), maxLines = 2, overflow = TextOverflow.Ellipsis)
                    TextButton(onClick = { vm.deleteEntry(e) }) { Text("احذف") }
                }
            }
            Row {
                TextButton(onClick = { vm.dismissDuplicateGroup(group) }) { Text("ليس تكراراً") }
                // The whole entry list goes to deleteFolderGroup, and the view model decides which
                // entry stays.
                TextButton(onClick = { vm.deleteFolderGroup(group.entries) }) { Text("أبقِ الأفضل") }
                if (group.id.startsWith("vid_")) TextButton(onClick = { vm.clearMislinkedGroup(group) }) { Text("ألغِ الربط") }
            }
        }
    }
}

/** Search YouTube for a playlist to link with the folder of [playlist], preview one, and link it. */
@Composable
private fun ManualPlaylistPicker(playlist: IncompletePlaylist, vm: LibraryIssuesViewModel, onClose: () -> Unit) {
    val suggestions by vm.playlistSuggestions.collectAsState()
    val searching by vm.searchingPlaylists.collectAsState()
    val preview by vm.playlistPreview.collectAsState()
    // The query starts as the folder name, and each search also sends the folder's filenames.
    val query = remember { mutableStateOf(playlist.subFolder) }
    val showAll = remember { mutableStateOf(false) }
    val previewTarget = remember { mutableStateOf<LibraryIssuesViewModel.PlaylistSuggestion?>(null) }
    val names = playlist.entries.map { it.filename }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("ربط قائمة بـ ${playlist.subFolder}") },
        text = {
            LazyColumn(Modifier.heightIn(max = 460.dp)) {
                item {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(query.value, { query.value = it }, Modifier.weight(1f), singleLine = true)
                        ManualPlaylistPickerSearchingIndicator(searching)
                        TextButton(onClick = { vm.searchPlaylists(query.value, names) }) { Text("بحث") }
                    }
                    ManualPlaylistPickerContent(names, showAll)
                }
                items(suggestions) { s ->
                    Column(Modifier.padding(vertical = 4.dp)) {
                        Text(s.title, style = MaterialTheme.typography.titleSmall)
                        Text("${s.channelName} · ${s.itemCount} مقطع", style = MaterialTheme.typography.bodySmall)
                        Row {
                            // The click handler is built by ManualPlaylistPickerPreviewAction from
                            // the suggestion, the view model's preview call and previewTarget.
                            TextButton(onClick = ManualPlaylistPickerPreviewAction(s, vm::previewPlaylist, previewTarget)) { Text("معاينة") }
                            // Linking starts verification in the view model and closes the picker
                            // at once.
                            TextButton(onClick = { vm.linkAndVerify(playlist, s.url); onClose() }) { Text("ربط") }
                        }
                        // There is one preview flow, so its items appear only under the suggestion
                        // equal to previewTarget.
                        if (previewTarget.value == s) preview?.items?.forEach { Text("• ${it.title} (${it.durationStr})", style = MaterialTheme.typography.bodySmall) }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onClose) { Text("إغلاق") } },
    )
}
