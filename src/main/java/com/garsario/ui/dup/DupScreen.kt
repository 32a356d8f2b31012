/*
 * Renders the duplicate-scan screen: a folder-pick button, an indeterminate progress card while a
 * scan runs, and up to three result sections (identical folders, identical files, similar names)
 * read from DupViewModel's ui state. A folder URI reaches vm.onFolderPicked either from the system
 * tree picker or, once per entry, from SessionUriHolder.dupUri. Delete buttons on the group cards
 * never delete directly; they only set the local `pending` pair, and the confirmation dialog at
 * the end is the single place that calls vm.delete. SectionHeader and DupGroupCard are stateless
 * helpers that DupScreen feeds with data and callbacks.
 */
package com.garsario.ui.dup

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garsario.R
import com.garsario.core.MediaProbe
import com.garsario.core.SessionUriHolder

/**
 * The opt-in is needed because CenterAlignedTopAppBar is marked experimental in Material3.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DupScreen(onBack: () -> Unit, vm: DupViewModel = viewModel()) {
    // Each new value emitted by vm.ui recomposes the screen, and every section below is derived
    // from its flags (scanning, scanned) and its three group lists.
    val ui by vm.ui.collectAsState()
    // A non-null value opens the confirmation dialog; the Boolean tells the dialog and vm.delete
    // whether the entry is a whole folder. Being plain remember state, it is lost on configuration
    // change, which simply closes the dialog.
    var pending by remember { mutableStateOf<Pair<DupEntry, Boolean>?>(null) } // (entry, isFolder)

    // 一次性取出并清空 session uri（走 remember，仅在首次组合时读取）
    val sessionUri = remember {
        // Reading and clearing happen inside the remember block, so they run only on first
        // composition; a later visit to this screen finds the holder cleared and does not rescan
        // the same handed-over folder.
        val u = SessionUriHolder.dupUri
        SessionUriHolder.dupUri = ""
        u
    }
    // Keyed on a value fixed for the composition's lifetime, so the effect runs once on entry;
    // with no handed-over URI nothing happens and the user must pick a folder.
    LaunchedEffect(sessionUri) {
        if (sessionUri.isNotEmpty()) vm.onFolderPicked(Uri.parse(sessionUri))
    }

    // OpenDocumentTree yields null when the user cancels, and that case is ignored so the current
    // results stay on screen.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) vm.onFolderPicked(uri)
    }

    // The Scaffold's padding is applied to the LazyColumn so the list starts below the top bar.
    Scaffold(topBar = {
        CenterAlignedTopAppBar(
            title = { Text("重复扫描", fontWeight = FontWeight.Bold) },
            navigationIcon = {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") }
            }
        )
    }) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // 选择目录
            item {
                val ui by vm.ui.collectAsState()
                // Disabled while scanning, so the picker cannot be launched again from here until
                // the current scan finishes.
                Button(
                    onClick = { picker.launch(null) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !ui.scanning
                ) {
                    // The icon has no content description because the text beside it already
                    // labels the button.
                    Icon(Icons.Default.Search, null); Spacer(Modifier.width(8.dp))
                    Text(
                        when {
                            ui.scanning -> "扫描中..."
                            // Before any folder is picked the button invites a pick; afterwards it
                            // shows the folder's name.
                            !vm.hasFolder -> "选择要扫描重复的文件夹"
                            else -> "当前目录：${ui.folderName}"
                        }, fontWeight = FontWeight.SemiBold
                    )
                }
            }

            // No progress value is available from the state, so the bar is indeterminate and only
            // the folder name tells what is being scanned.
            if (ui.scanning) {
                item {
                    ElevatedCard(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(16.dp)) {
                            Text(ui.folderName, color = MaterialTheme.colorScheme.outline)
                            Spacer(Modifier.height(10.dp))
                            LinearProgressIndicator(Modifier.fillMaxWidth())
                        }
                    }
                }
            }

            // Nothing below the button is shown until a scan has finished at least once.
            if (ui.scanned) {
                item {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            when {
                                // The same three-way emptiness test drives the text, its colour
                                // and the empty card below. For example 2 file groups, 0 folder
                                // groups and 1 similar group give the counts line "2 · 0 · 1" in
                                // the error colour; all three empty gives the primary-coloured
                                // "nothing found" text.
                                ui.fileGroups.isEmpty() && ui.folderGroups.isEmpty() && ui.similarNameGroups.isEmpty() -> "未发现重复内容"
                                else -> "完全相同 ${ui.fileGroups.size} 组 · 相同目录结构 ${ui.folderGroups.size} 组 · 名称相似 ${ui.similarNameGroups.size} 组"
                            },
                            fontWeight = FontWeight.Bold,
                            color = if (ui.fileGroups.isEmpty() && ui.folderGroups.isEmpty() && ui.similarNameGroups.isEmpty())
                                MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(ui.folderName, style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.outline)
                    }
                }

                // 完全为空
                if (ui.fileGroups.isEmpty() && ui.folderGroups.isEmpty() && ui.similarNameGroups.isEmpty()) {
                    // Shown only when all three lists are empty, so it never appears alongside any
                    // group card.
                    item {
                        ElevatedCard(Modifier.fillMaxWidth()) {
                            Column(Modifier.fillMaxWidth().padding(16.dp)) {
                                Text("扫描范围内没有发现重复内容。", color = MaterialTheme.colorScheme.outline)
                            }
                        }
                    }
                }

                // 文件夹结构相同
                if (ui.folderGroups.isNotEmpty()) {
                    item {
                        SectionHeader("⚠️ 内容完全相同的目录（可整目录删除）", "📂")
                    }
                    // Keys carry a per-section prefix because all three sections share one
                    // LazyColumn and index-based keys would otherwise collide. Deletions here are
                    // flagged as folders, which selects the folder confirmation text.
                    items(ui.folderGroups.withIndex().toList(), key = { "fold-${it.index}" }) { (idx, g) ->
                        DupGroupCard(g, onDelete = { e -> pending = e to true })
                    }
                }

                // 文件内容完全相同
                if (ui.fileGroups.isNotEmpty()) {
                    item {
                        SectionHeader("⚠️ 内容完全相同 — 比对文件大小+首尾512KB采样（保留第一个即可）", "🔍")
                    }
                    // Deletions from identical-file groups are flagged as single files.
                    items(ui.fileGroups.withIndex().toList(), key = { "file-${it.index}" }) { (idx, g) ->
                        DupGroupCard(g, onDelete = { e -> pending = e to false })
                    }
                }

                // 同目录 名称相似文件
                if (ui.similarNameGroups.isNotEmpty()) {
                    item { SectionHeader("⚠️ 名称相似 — 基础规则：忽略尾部数字差异，扩展名不同的也算（如 X-1.mkv、X-2.mp4）", "📝") }
                    // A static explanation card, placed between the section header and the
                    // similar-name groups.
                    item {
                        ElevatedCard(Modifier.fillMaxWidth()) {
                            Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                                Text(
                                    "相同文件内容不代表重复。判定为相似的规则：",
                                    style = MaterialTheme.typography.labelMedium,
                                    fontWeight = FontWeight.SemiBold,
                                    color = MaterialTheme.colorScheme.outline
                                )
                                Column(Modifier.padding(top = 2.dp)) {
                                    Text("• 文件名仅差尾部数字（X-1.mkv 与 X-2.mp4）",
                                        style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.outline)
                                    Text("• 扩展名不同也算（X.mkv 与 x.mp4）",
                                        style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.outline)
                                    Text("• 不区分大小写（X.mkv 与 x.mp4）",
                                        style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.outline)
                                    Text("• 仅同一目录内比较，不跨目录",
                                        style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.outline)
                                    Spacer(Modifier.height(4.dp))
                                    Text("⚠ passthrough 模式下复制到本地再预览真实效果，勿误删。",
                                        style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.tertiary)
                                }
                            }
                        }
                    }
                    // Similar-name entries are deleted as single files, like identical-file
                    // entries.
                    items(ui.similarNameGroups.withIndex().toList(), key = { "sim-${it.index}" }) { (idx, g) ->
                        DupGroupCard(g, onDelete = { e -> pending = e to false })
                    }
                }
            }
        }
    }

    // The dialog exists only while pending is non-null; dismissing, cancelling and confirming all
    // reset it to null, and confirm calls vm.delete first. The message string is chosen by the
    // folder flag and formatted with the entry's path.
    pending?.let { (e, isFolder) ->
        AlertDialog(
            onDismissRequest = { pending = null },
            confirmButton = {
                Button(onClick = { vm.delete(e, isFolder); pending = null },
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)) { Text("确认删除") }
            },
            dismissButton = { OutlinedButton(onClick = { pending = null }) { Text("取消") } },
            title = { Text("确认删除") },
            text = {
                Text(
                    if (isFolder) stringResource(R.string.dup_confirm_folder, e.path)
                    else stringResource(R.string.dup_confirm_file, e.path)
                )
            }
        )
    }
}

/**
 * Draws a section title as an emoji followed by bold primary-coloured text, with extra top padding
 * to separate sections in the list.
 */
@Composable
private fun SectionHeader(title: String, emoji: String) {
    Row(modifier = Modifier.padding(top = 10.dp, bottom = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(emoji)
        Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.primary)
    }
}

// ============================================================
// 重复组卡片
// ============================================================

@Composable
private fun DupGroupCard(group: DupGroup, headerText: String? = null, onDelete: (DupEntry) -> Unit) {
    // Folder groups show no size; file groups show the first item's size, so items must be
    // non-empty here or first() throws.
    val sizeStr = if (group.isFolder) "" else stringResource(R.string.dup_size_per_file, MediaProbe.humanSize(group.items.first().size))
    // An explicit headerText wins; otherwise the resource is formatted with the item count and the
    // size text, e.g. three copies of a file give a count of 3 plus that file's human-readable
    // size.
    val header = headerText ?: stringResource(R.string.dup_identical_copies, group.items.size, sizeStr)

    ElevatedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
            Surface(modifier = Modifier.padding(bottom = 10.dp),
                shape = MaterialTheme.shapes.small,
                color = MaterialTheme.colorScheme.errorContainer) {
                Text(header, modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp))
            }
            // Dividers go only between rows, never above the first one.
            group.items.forEachIndexed { i, e ->
                if (i > 0) HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // 路径区：weight(1f) + 单行 ellipsis，不与右侧按钮重叠
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(e.name, style = MaterialTheme.typography.bodyMedium,
                            maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(e.path, style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.outline,
                            maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    // Only the first item of each group gets the keep badge; it still has its own
                    // delete button, so the badge is advice and does not stop deletion.
                    if (i == 0) {
                        Surface(shape = MaterialTheme.shapes.extraSmall,
                            color = MaterialTheme.colorScheme.primaryContainer) {
                            Text("保留", style = MaterialTheme.typography.labelSmall,
                                modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp), maxLines = 1)
                        }
                    }
                    // The entry is handed up unchanged; DupScreen turns it into the pending pair
                    // and deletion waits for the dialog.
                    IconButton(onClick = { onDelete(e) }) {
                        Icon(Icons.Default.Delete, "删除", tint = MaterialTheme.colorScheme.error)
                    }
                }
            }
        }
    }
}
