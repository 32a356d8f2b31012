/*
 * Shows a comparison of two folders, A and B, and lets the user act on the differences. The user
 * picks two document trees through the system picker, or the screen reads a pair handed over
 * through SessionUriHolder. Either way the choice goes to the view model's pickA and pickB, and
 * compare is then called. Results come back in the view model's ui state flow and are drawn in one
 * of three local view modes: a flat list filtered by the view model, a tree built here from
 * relative paths, or groups by status. Row callbacks open an item's folder, ask for a confirmed
 * delete or run a file operation. When an operation returns an id, that id is passed to the log
 * screen.
 */
package com.garsario.ui.compare

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CompareArrows
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.ViewComfy
import androidx.compose.material.icons.filled.ViewList
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch

import com.garsario.R
import com.garsario.core.MediaProbe
import com.garsario.core.SessionUriHolder
import com.garsario.core.model.Operation
import com.garsario.core.openTreeUriFolder

/**
 * Sets the order and header text of the sections in GROUPED mode. A status missing from this list
 * gets no section there, however many items carry it.
 */
private val groupedSections = listOf(
    CompareStatus.ONLY_A    to R.string.compare_group_only_a,
    CompareStatus.ONLY_B    to R.string.compare_group_only_b,
    CompareStatus.DIFF_SIZE to R.string.compare_group_diff,
    CompareStatus.SAME      to R.string.compare_group_same
)

// يبني قائمة مسطحة بترتيب الشجرة: المجلدات أولاً ثم الأسماء، مع تخطي أبناء المجلدات المطوية
private fun buildTree(items: List<CompareItem>, collapsedPaths: Set<String>): List<TreeEntry> {
    // Filled by the nested recursion in depth-first pre-order: each folder comes right before its
    // children. That order is what lets the tree rows show nesting through indentation alone.
    val result = mutableListOf<TreeEntry>()
    // Each call emits the direct children of prefix at the given depth. An empty prefix stands for
    // the top level of the comparison.
    fun addChildren(prefix: String, depth: Int) {
        // A path is a direct child when nothing after the prefix contains another slash. For
        // prefix "music", "music/a.mp3" is kept, while "music/x/b.mp3" is dropped because
        // "x/b.mp3" still contains '/'. At the top level, only slash-free paths pass. Each call
        // scans the whole item list.
        val direct = items.filter { item ->
            val p = item.relativePath
            if (prefix.isEmpty()) !p.contains('/')
            else p.startsWith("$prefix/") && !p.removePrefix("$prefix/").contains('/')
        }.sortedWith(compareBy({ !it.isDirectory }, { it.name.lowercase() }))
        for (child in direct) {
            result.add(TreeEntry(child, depth))
            // A collapsed folder is still emitted, but the recursion never enters it, so none of
            // its descendants appear. An item is reached only through its parent folder's entry,
            // so a path whose parent folder is not itself an item never shows up in the tree.
            if (child.isDirectory && child.relativePath !in collapsedPaths) {
                addChildren(child.relativePath, depth + 1)
            }
        }
    }
    // Starts at the top level, where entries have depth 0. Every deeper level adds 1.
    addChildren("", 0)
    return result
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CompareScreen(
    onOpenHistory: () -> Unit,
    onOpenLog: (Long) -> Unit,
    onBack: () -> Unit = {},
    vm: CompareViewModel = viewModel(),
) {
    // Each new value from the view model's flow recomposes the screen. The rest of this composable
    // reads from this snapshot, while click handlers read vm.ui.value at the moment they run.
    val ui by vm.ui.collectAsState()
    // filteredItems reads the view model's state flow, which is no snapshot state: keyed on ui, the
    // list is computed again whenever the state changes, and not on unrelated recompositions.
    val filtered by remember(ui) { derivedStateOf { vm.filteredItems } }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // While this is non-null, the confirm dialog at the end of the screen is shown. It holds the
    // item and the side (A or B) that the delete would act on.
    var pendingDelete by remember { mutableStateOf<PendingDelete?>(null) }
    // The view mode and both collapse sets live only in this composition through remember. They
    // are not stored in the view model and are not saved across a configuration change.
    var viewMode by remember { mutableStateOf(ViewMode.LIST) }
    var collapsedPaths by remember { mutableStateOf<Set<String>>(emptySet()) }
    var collapsedGroups by remember { mutableStateOf<Set<CompareStatus>>(emptySet()) }

    // الشجرة المُعاد بناؤها
    val treeEntries = remember(ui.items, collapsedPaths) {
        buildTree(ui.items, collapsedPaths)
    }

    // إحصائيات المجلدات: عدد الملفات + مجموع الحجم لكل مجلد
    val folderStats = remember(ui.items) {
        // Gives each folder its count of non-folder items at any depth below it, with their summed
        // sizes on side A and side B. For folder "pics" holding "pics/a.jpg" (A 100, B 0) and
        // "pics/x/b.jpg" (A 50, B 50), the result is (2, 150, 50). The trailing slash in the
        // prefix keeps "pics2/c.jpg" out.
        ui.items.filter { it.isDirectory }.associate { dir ->
            val prefix = dir.relativePath + "/"
            val children = ui.items.filter { !it.isDirectory && it.relativePath.startsWith(prefix) }
            dir.relativePath to Triple(children.size, children.sumOf { it.sizeA }, children.sumOf { it.sizeB })
        }
    }

    // استقبال URI من الجلسة عبر SessionUriHolder
    val sessionUriA = remember { SessionUriHolder.compareUriA.also { SessionUriHolder.compareUriA = "" } }
    val sessionUriB = remember { SessionUriHolder.compareUriB.also { SessionUriHolder.compareUriB = "" } }
    // Runs when the screen enters composition and again only if these values change, which the
    // key-less remember above prevents. Both URIs must be present. They are applied A first, then
    // B, and only then is compare called, so the comparison sees the new pair.
    LaunchedEffect(sessionUriA, sessionUriB) {
        if (sessionUriA.isNotEmpty() && sessionUriB.isNotEmpty()) {
            vm.pickA(Uri.parse(sessionUriA))
            vm.pickB(Uri.parse(sessionUriB))
            vm.compare()
        }
    }

    // SAF pickers
    val pickerA = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri -> uri?.let { vm.pickA(it) } }
    val pickerB = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri -> uri?.let { vm.pickB(it) } }

    // The whole body is one LazyColumn. Controls, summary and result rows are all lazy items of
    // the same list, so they scroll together.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.compare_title)) },
                navigationIcon = { backNavigationIcon(onBack = onBack) },
                actions = {
                    IconButton(onClick = onOpenHistory) { Icon(Icons.Default.History, stringResource(R.string.all_jobs)) }
                }
            )
        }
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // اختيار المجلدات
            item {
                // The two picker cards show the folder names currently held in ui. A tap launches
                // the matching tree picker.
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        FolderPickerCard(R.string.compare_pick_a, ui.folderNameA, { pickerA.launch(null) }, Icons.Default.Folder)
                        FolderPickerCard(R.string.compare_pick_b, ui.folderNameB, { pickerB.launch(null) }, Icons.Default.Folder)
                    }
                }
            }
            // أزرار المقارنة والمزامنة
            item {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Compare is enabled only when both trees have been picked and no sync is
                    // running.
                    Button(
                        onClick = { vm.compare () },
                        modifier = Modifier.weight(1f),
                        enabled = !ui.syncing && ui.treeUriA != null && ui.treeUriB != null
                    ) {
                        Icon(Icons.Default.CompareArrows, null, Modifier.size(18.dp))
                        Spacer(Modifier.width(6.dp))
                        Text(stringResource(R.string.compare_action))
                    }
                    // Sync is enabled only when at least one item exists on a single side. Results
                    // that hold only DIFF_SIZE or SAME items leave it disabled, as does a running
                    // sync.
                    Button(
                        onClick = { vm.sync() },
                        modifier = Modifier.weight(1f),
                        enabled = !ui.syncing && (ui.items.any { it.status == CompareStatus.ONLY_A } ||
                                ui.items.any { it.status == CompareStatus.ONLY_B })
                    ) {
                        Icon(Icons.Default.Sync, null, Modifier.size(18.dp))
                        Spacer(Modifier.width(6.dp))
                        Text(stringResource(R.string.compare_sync))
                    }
                }
            }
            // مؤشر جاري المسح قبل النتائج
            if (ui.scanning) {
                item {
                    Card(
                        Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer)
                    ) {
                        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
                            Text(stringResource(R.string.compare_scanning), style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                }
            }

            // The results section appears only once a scan has finished. The four counts are taken
            // from every item, not the filtered list, so the summary and the chip labels ignore
            // search, type and status filters.
            if (ui.scanned) {
                val all = ui.items
                val onlyA = all.count { it.status == CompareStatus.ONLY_A }
                val onlyB = all.count { it.status == CompareStatus.ONLY_B }
                val diff  = all.count { it.status == CompareStatus.DIFF_SIZE }
                val same  = all.count { it.status == CompareStatus.SAME }

                item {
                    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.secondaryContainer)) {
                        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                Icon(Icons.Default.BarChart, null,
                                    tint = MaterialTheme.colorScheme.onSecondaryContainer, modifier = Modifier.size(18.dp))
                                Text(stringResource(R.string.compare_summary, all.size),
                                    style = MaterialTheme.typography.labelLarge,
                                    color = MaterialTheme.colorScheme.onSecondaryContainer,
                                    fontWeight = FontWeight.Bold)
                            }
                            // شريط يوضح النسب بصرياً
                            if (all.isNotEmpty()) {
                                // Each status gets a bar segment whose weight is its share of all
                                // items. With 10 items, 2 of them only in A and 8 the same, the
                                // weights are 0.2 and 0.8. Statuses with a count of zero are
                                // skipped, because Modifier.weight rejects a weight that is not
                                // positive.
                                val total = all.size.toFloat()
                                Row(Modifier.fillMaxWidth().height(6.dp),
                                    horizontalArrangement = Arrangement.spacedBy(1.dp)) {
                                    if (onlyA > 0) Box(Modifier.weight(onlyA/total).fillMaxHeight().background(
                                        MaterialTheme.colorScheme.error, MaterialTheme.shapes.extraSmall))
                                    if (onlyB > 0) Box(Modifier.weight(onlyB/total).fillMaxHeight().background(
                                        MaterialTheme.colorScheme.secondary, MaterialTheme.shapes.extraSmall))
                                    if (diff  > 0) Box(Modifier.weight(diff /total).fillMaxHeight().background(
                                        MaterialTheme.colorScheme.tertiary, MaterialTheme.shapes.extraSmall))
                                    if (same  > 0) Box(Modifier.weight(same /total).fillMaxHeight().background(
                                        MaterialTheme.colorScheme.surfaceVariant, MaterialTheme.shapes.extraSmall))
                                }
                            }
                            // أرقام تفصيلية — تُحسب مباشرة من all بدون أي استدعاء إضافي
                            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                                Text(stringResource(R.string.compare_only_a_count, onlyA),
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.onSecondaryContainer, fontWeight = FontWeight.SemiBold)
                                Text(stringResource(R.string.compare_only_b_count, onlyB),
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.onSecondaryContainer, fontWeight = FontWeight.SemiBold)
                                Text(stringResource(R.string.compare_diff_size_count, diff),
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.onSecondaryContainer, fontWeight = FontWeight.SemiBold)
                                Text(stringResource(R.string.compare_same_count, same),
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.onSecondaryContainer, fontWeight = FontWeight.SemiBold)
                            }
                        }
                    }
                }

                // With no items at all, only the empty message is shown, and the mode chips and
                // rows are left out.
                if (all.isEmpty()) {
                    item {
                        Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                            Text(stringResource(R.string.compare_empty), color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                } else {
                    // ── مفاتيح وضع العرض ─────────────────────────────────────
                    item {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // The mode chips change only the local viewMode. Switching modes keeps
                            // the view model's filter, search and sort settings as they are.
                            listOf(
                                ViewMode.LIST    to R.string.compare_mode_list,
                                ViewMode.TREE    to R.string.compare_mode_tree,
                                ViewMode.GROUPED to R.string.compare_mode_grouped,
                            ).forEach { (mode, labelRes) ->
                                FilterChip(
                                    selected = viewMode == mode,
                                    onClick  = { viewMode = mode },
                                    label    = { Text(stringResource(labelRes), style = MaterialTheme.typography.labelSmall) },
                                    modifier = Modifier.weight(1f)
                                )
                            }
                        }
                    }

                    // ── فلتر + ترتيب (LIST) ──────────────────────────────
                    if (viewMode == ViewMode.LIST) {
                        // The filter, search and sort controls appear only in LIST mode, because
                        // only the list draws from vm.filteredItems. The tree and the groups work
                        // on the unfiltered items.
                        item {
                            Column {
                                // ── صف 1: نوع الفرق ────────────────────────────────
                                LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp), contentPadding = PaddingValues(horizontal = 4.dp)) {
                                    item {
                                        // This chip is shown selected whenever the filter is
                                        // anything but SAME. A tap sets SAME, or goes back to ALL
                                        // if SAME is already set. For example, with ONLY_A active,
                                        // a tap switches straight to SAME.
                                        FilterChip(ui.filter != FilterMode.SAME,
                                            { vm.setFilter(if (ui.filter == FilterMode.SAME) FilterMode.ALL else FilterMode.SAME) },
                                            label = {
                                                Text(
                                                    stringResource(
                                                        if (ui.filter == FilterMode.SAME) R.string.compare_filter_show_same
                                                        else R.string.compare_filter_hide_same
                                                    )
                                                )
                                            }
                                        )
                                    }
                                    item {
                                        // Each status chip toggles between its own mode and ALL.
                                        // Selecting one therefore replaces any other status
                                        // filter, since only one filter mode is held at a time.
                                        FilterChip(ui.filter == FilterMode.ONLY_A, {
                                            vm.setFilter(if (ui.filter == FilterMode.ONLY_A) FilterMode.ALL else FilterMode.ONLY_A)
                                        }, label = { Text("only A ($onlyA)") })
                                    }
                                    item {
                                        FilterChip(ui.filter == FilterMode.ONLY_B, {
                                            vm.setFilter(if (ui.filter == FilterMode.ONLY_B) FilterMode.ALL else FilterMode.ONLY_B)
                                        }, label = { Text("only B ($onlyB)") })
                                    }
                                    item {
                                        FilterChip(ui.filter == FilterMode.DIFF, {
                                            vm.setFilter(if (ui.filter == FilterMode.DIFF) FilterMode.ALL else FilterMode.DIFF)
                                        }, label = { Text("diff ($diff)") })
                                    }
                                }

                                // ── صف 2: نوع الملف ────────────────────────────────
                                val hasAudio   = all.any { it.mediaType == com.garsario.ui.scan.FileType.AUDIO   }
                                val hasVideo   = all.any { it.mediaType == com.garsario.ui.scan.FileType.VIDEO   }
                                val hasImage   = all.any { it.mediaType == com.garsario.ui.scan.FileType.IMAGE   }
                                val hasDocument = all.any { it.mediaType == com.garsario.ui.scan.FileType.DOCUMENT }
                                if (hasAudio || hasVideo || hasImage || hasDocument) {
                                    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp), contentPadding = PaddingValues(horizontal = 4.dp)) {
                                        item {
                                            // The all-types chip is shown selected when the set of
                                            // chosen types is empty, and a tap empties the set.
                                            FilterChip(
                                                selected = ui.selectedTypes.isEmpty(),
                                                onClick  = { vm.setSelectedTypes(emptySet()) },
                                                label    = { Text(stringResource(R.string.compare_filter_all_types), style = MaterialTheme.typography.labelSmall) }
                                            )
                                        }
                                        // Each type chip adds its type to the set or removes it.
                                        // Several types can be chosen at once, and removing the
                                        // last one returns to the empty set that the all-types
                                        // chip shows.
                                        if (hasImage) item {
                                            FilterChip(
                                                selected = com.garsario.ui.scan.FileType.IMAGE in ui.selectedTypes,
                                                onClick  = {
                                                    vm.setSelectedTypes(
                                                        if (com.garsario.ui.scan.FileType.IMAGE in ui.selectedTypes)
                                                            ui.selectedTypes - com.garsario.ui.scan.FileType.IMAGE
                                                        else ui.selectedTypes + com.garsario.ui.scan.FileType.IMAGE
                                                    )
                                                },
                                                label = { Text("🖼 ${stringResource(R.string.compare_filter_images)}", style = MaterialTheme.typography.labelSmall) }
                                            )
                                        }
                                        if (hasVideo) item {
                                            FilterChip(
                                                selected = com.garsario.ui.scan.FileType.VIDEO in ui.selectedTypes,
                                                onClick  = {
                                                    vm.setSelectedTypes(
                                                        if (com.garsario.ui.scan.FileType.VIDEO in ui.selectedTypes)
                                                            ui.selectedTypes - com.garsario.ui.scan.FileType.VIDEO
                                                        else ui.selectedTypes + com.garsario.ui.scan.FileType.VIDEO
                                                    )
                                                },
                                                label = { Text("🎬 ${stringResource(R.string.compare_filter_videos)}", style = MaterialTheme.typography.labelSmall) }
                                            )
                                        }
                                        if (hasAudio) item {
                                            FilterChip(
                                                selected = com.garsario.ui.scan.FileType.AUDIO in ui.selectedTypes,
                                                onClick  = {
                                                    vm.setSelectedTypes(
                                                        if (com.garsario.ui.scan.FileType.AUDIO in ui.selectedTypes)
                                                            ui.selectedTypes - com.garsario.ui.scan.FileType.AUDIO
                                                        else ui.selectedTypes + com.garsario.ui.scan.FileType.AUDIO
                                                    )
                                                },
                                                label = { Text("🎵 ${stringResource(R.string.compare_filter_audios)}", style = MaterialTheme.typography.labelSmall) }
                                            )
                                        }
                                        if (hasDocument) item {
                                            FilterChip(
                                                selected = com.garsario.ui.scan.FileType.DOCUMENT in ui.selectedTypes,
                                                onClick  = {
                                                    vm.setSelectedTypes(
                                                        if (com.garsario.ui.scan.FileType.DOCUMENT in ui.selectedTypes)
                                                            ui.selectedTypes - com.garsario.ui.scan.FileType.DOCUMENT
                                                        else ui.selectedTypes + com.garsario.ui.scan.FileType.DOCUMENT
                                                    )
                                                },
                                                label = { Text("📄 ${stringResource(R.string.compare_filter_documents)}", style = MaterialTheme.typography.labelSmall) }
                                            )
                                        }
                                    }
                                }

                                // ── صف 3: البحث + الترتيب + الكثافة ────────────────
                                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                    // The field shows ui.searchQuery, and each edit goes to
                                    // vm.setSearch. The text on screen therefore changes only once
                                    // the new value comes back through the state flow.
                                    OutlinedTextField(
                                        value = ui.searchQuery,
                                        onValueChange = vm::setSearch,
                                        modifier = Modifier.weight(1f),
                                        placeholder = { Text(stringResource(R.string.compare_search_ph)) },
                                        leadingIcon = {
                                            Icon(Icons.Default.Search, null, Modifier.size(18.dp))
                                        },
                                        trailingIcon = if (ui.searchQuery.isNotEmpty()) ({
                                            // The clear button exists only while the query is
                                            // non-empty. A tap resets the query through the same
                                            // setSearch path.
                                            IconButton(onClick = { vm.setSearch("") }) {
                                                Icon(Icons.Default.Close, stringResource(R.string.compare_clear_search))
                                            }
                                        }) else null,
                                        singleLine = true,
                                        textStyle = MaterialTheme.typography.bodySmall
                                    )
                                    // Each tap moves to the sort mode returned by next(). The icon
                                    // and its description come from the mode that is current.
                                    IconButton(onClick = {
                                        vm.setSortMode(ui.sortMode.next())
                                    }) {
                                        Icon(ui.sortMode.icon(), stringResource(ui.sortMode.labelRes()))
                                    }
                                    // Toggles between the two densities. The icon and its
                                    // description describe the density a tap would switch to.
                                    IconButton(onClick = {
                                        vm.setDensity(if (ui.density == Density.NORMAL) Density.COMPACT else Density.NORMAL)
                                    }) {
                                        Icon(
                                            if (ui.density == Density.NORMAL) Icons.Default.ViewList else Icons.Default.ViewComfy,
                                            stringResource(if (ui.density == Density.NORMAL)
                                                R.string.compare_density_compact else R.string.compare_density_normal)
                                        )
                                    }
                                }
                            }
                        }
                    }

                    // ── LIST: قائمة مسطحة ─────────────────────
                    if (viewMode == ViewMode.LIST) {
                        // Rows are keyed by relativePath, so each path must be unique within the
                        // filtered list, because LazyColumn rejects duplicate keys. The open
                        // callbacks read the tree URI from vm.ui.value when clicked, not from the
                        // snapshot captured at composition.
                        items(filtered, key = { it.relativePath }) { item ->
                            CompareItemRow(
                                item     = item,
                                stats    = if (item.isDirectory) folderStats[item.relativePath] else null,
                                onOpenA  = { vm.ui.value.treeUriA?.let { uri -> openItem(context, uri, item) } },
                                onOpenB  = { vm.ui.value.treeUriB?.let { uri -> openItem(context, uri, item) } },
                                onDeleteA = { pendingDelete = PendingDelete(item, fromA = true) },
                                onDeleteB = { pendingDelete = PendingDelete(item, fromA = false) },
                                onRunOp  = { op -> scope.launch { vm.runFileOp(op, item)?.let(onOpenLog) } },
                            )
                        }
                    }

                    // ── TREE: هيكل شجري ──────────────────────────────────────
                    if (viewMode == ViewMode.TREE) {
                        // Keys get a "tree_" prefix. Only folders can be shown as collapsed.
                        // Toggling a path updates collapsedPaths, which changes the remember key,
                        // and treeEntries is rebuilt without that folder's descendants or with
                        // them restored.
                        items(treeEntries, key = { "tree_" + it.item.relativePath }) { entry ->
                            CompareTreeItemRow(
                                entry            = entry,
                                isCollapsed      = entry.item.isDirectory && entry.item.relativePath in collapsedPaths,
                                onToggleCollapse = {
                                    collapsedPaths = if (entry.item.relativePath in collapsedPaths)
                                        collapsedPaths - entry.item.relativePath
                                    else collapsedPaths + entry.item.relativePath
                                },
                                onOpenA   = { vm.ui.value.treeUriA?.let { uri -> openItem(context, uri, entry.item) } },
                                onOpenB   = { vm.ui.value.treeUriB?.let { uri -> openItem(context, uri, entry.item) } },
                                onDeleteA = { pendingDelete = PendingDelete(entry.item, fromA = true) },
                                onDeleteB = { pendingDelete = PendingDelete(entry.item, fromA = false) },
                                onRunOp   = { op -> scope.launch { vm.runFileOp(op, entry.item)?.let(onOpenLog) } },
                                stats     = if (entry.item.isDirectory) folderStats[entry.item.relativePath] else null
                            )
                        }
                    }

                    // ── GROUPED: مجموعات قابلة للطي ─────────────────────────
                    if (viewMode == ViewMode.GROUPED) {
                        // This loop runs inside the LazyColumn builder. For each status that has
                        // items, taken from the unfiltered list in groupedSections order, it emits
                        // one header item and then, unless that group is collapsed, the group's
                        // rows.
                        for ((status, headerRes) in groupedSections) {
                            val groupItems = all.filter { it.status == status }
                            if (groupItems.isEmpty()) continue
                            // Read while the list is being built. A tap on the header changes
                            // collapsedGroups, which triggers recomposition, and this value is
                            // worked out again on the next pass.
                            val collapsed = status in collapsedGroups
                            item(key = "grp_${status.name}") {
                                Row(
                                    modifier = Modifier.fillMaxWidth().clickable {
                                        // The click tests the live set rather than the captured
                                        // collapsed flag, so the toggle stays correct even if the
                                        // header lambda is older than the current state.
                                        collapsedGroups = if (status in collapsedGroups)
                                            collapsedGroups - status else collapsedGroups + status
                                    }.padding(vertical = 6.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                                ) {
                                    HorizontalDivider(Modifier.weight(1f))
                                    Text(
                                        "${if (collapsed) "▶" else "▼"} ${stringResource(headerRes)} (${groupItems.size})",
                                        style = MaterialTheme.typography.labelSmall,
                                        color = MaterialTheme.colorScheme.primary,
                                        fontWeight = FontWeight.Bold
                                    )
                                    HorizontalDivider(Modifier.weight(1f))
                                }
                            }
                            if (!collapsed) {
                                // Item keys carry the status and the path. This keeps them
                                // distinct from the header key of the same group, which has no
                                // path suffix.
                                items(groupItems, key = { "grp_${status.name}_${it.relativePath}" }) { item ->
                                    CompareItemRow(
                                        item    = item,
                                        stats   = if (item.isDirectory) folderStats[item.relativePath] else null,
                                        onOpenA = { vm.ui.value.treeUriA?.let { uri -> openItem(context, uri, item) } },
                                        onOpenB = { vm.ui.value.treeUriB?.let { uri -> openItem(context, uri, item) } },
                                        onDeleteA = { pendingDelete = PendingDelete(item, fromA = true) },
                                        onDeleteB = { pendingDelete = PendingDelete(item, fromA = false) },
                                        onRunOp   = { op -> scope.launch { vm.runFileOp(op, item)?.let(onOpenLog) } },
                                    )
                                }
                            }
                        }
                    }
                } // else
            } // ui.scanned
        }
    }

    // The folder name in the message is taken from the side recorded in pendingDelete. This way
    // the dialog names the tree that the delete will act on.
    pendingDelete?.let { pd ->
        val folderName = if (pd.fromA) ui.folderNameA else ui.folderNameB
        // Confirm clears pendingDelete first, so the dialog closes at once, and then hands the
        // item and side to vm.delete. The result comes back through the callback as a boolean and
        // is shown as a short toast, using the context captured from composition.
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            title   = { Text(stringResource(R.string.compare_confirm_delete_title)) },
            text    = { Text(stringResource(R.string.compare_confirm_delete_msg, pd.item.relativePath, folderName)) },
            confirmButton = {
                Button(
                    onClick = {
                        pendingDelete = null
                        vm.delete(pd.item, pd.fromA) { ok ->
                            val msg = if (ok) R.string.compare_delete_ok else R.string.compare_delete_fail
                            Toast.makeText(context, context.getString(msg), Toast.LENGTH_SHORT).show()
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
                ) { Text(stringResource(R.string.general_delete)) }
            },
            dismissButton = { TextButton(onClick = { pendingDelete = null }) { Text(stringResource(R.string.general_cancel)) } }
        )
    }
}

// ── عناصر واجهة المستخدم ──────────────────────────────────────────────────

@Composable
private fun CompareItemRow(
    item: CompareItem,
    onOpenA: () -> Unit, onOpenB: () -> Unit,
    onDeleteA: () -> Unit, onDeleteB: () -> Unit,
    onRunOp: ((Operation) -> Unit)? = null,
    stats: Triple<Int, Long, Long>? = null
) {
    // A card for a single comparison result in LIST and GROUPED modes. It shows the full relative
    // path, a status label, the two sizes when they differ, folder totals when stats are given,
    // and side-specific open and delete buttons. Which buttons appear depends only on the status.
    // showOps is this row's own flag and controls whether the operations menu is open.
    var showOps by remember { mutableStateOf(false) }

    // Every status maps to a label and a card color. The tree row uses the same mapping, so the
    // two views colour a status in the same way.
    val (statusLabel, statusColor) = when (item.status) {
        CompareStatus.ONLY_A    -> stringResource(R.string.compare_only_a)    to MaterialTheme.colorScheme.errorContainer
        CompareStatus.ONLY_B    -> stringResource(R.string.compare_only_b)    to MaterialTheme.colorScheme.secondaryContainer
        CompareStatus.DIFF_SIZE -> stringResource(R.string.compare_diff_size) to MaterialTheme.colorScheme.tertiaryContainer
        CompareStatus.SAME      -> stringResource(R.string.compare_same)      to MaterialTheme.colorScheme.surfaceVariant
    }

    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = statusColor)
    ) {
        Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(if (item.isDirectory) "📁" else "📄", style = MaterialTheme.typography.bodyMedium)
                Text(
                    item.relativePath,
                    modifier = Modifier.weight(1f),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = MaterialTheme.typography.bodySmall
                )
                Text(statusLabel, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall)
            }
            // Sizes are shown only for DIFF_SIZE, with A's size on the left and B's on the right.
            if (item.status == CompareStatus.DIFF_SIZE) {
                Text(
                    "${MediaProbe.humanSize(item.sizeA)} ← → ${MediaProbe.humanSize(item.sizeB)}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall
                )
            }
            // إحصائيات المجلد (عدد الملفات + الحجم)
            if (item.isDirectory && stats != null) {
                // The summary always includes the file count. The size for A or for B is added
                // only when it is above zero. For example, stats of (3, 0, 2048) yield the count
                // and the B size alone.
                val (count, sizeA, sizeB) = stats
                val summary = buildString {
                    append("$count ملف")
                    if (sizeA > 0L) append(" · A: ${MediaProbe.humanSize(sizeA)}")
                    if (sizeB > 0L) append(" · B: ${MediaProbe.humanSize(sizeB)}")
                }
                Text(summary, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall)
            }
            // The action row scrolls sideways, so a narrow card does not squeeze its buttons.
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(0.dp)
            ) {
                // A side is treated as having the item for every status except the one that marks
                // the item as present only on the other side. SAME and DIFF_SIZE items therefore
                // get both open buttons.
                val hasA = item.status != CompareStatus.ONLY_B
                val hasB = item.status != CompareStatus.ONLY_A
                if (hasA) {
                    IconButton(onClick = onOpenA) {
                        Icon(Icons.Default.Folder, stringResource(R.string.compare_open_a))
                    }
                    // Delete in A is offered only for items that exist only in A or differ in
                    // size. Items that are the same on both sides cannot be deleted from this row.
                    if (item.status == CompareStatus.ONLY_A || item.status == CompareStatus.DIFF_SIZE) {
                        IconButton(onClick = onDeleteA) {
                            Icon(Icons.Default.DeleteOutline, stringResource(R.string.compare_delete_in_a),
                                tint = MaterialTheme.colorScheme.error)
                        }
                    }
                }
                // The "A | B" divider appears only when both sides have buttons, which means only
                // for DIFF_SIZE and SAME items.
                if (hasA && hasB) {
                    Text("A  |  B", modifier = Modifier.align(Alignment.CenterVertically).padding(horizontal = 4.dp),
                        color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.labelSmall)
                }
                if (hasB) {
                    IconButton(onClick = onOpenB) {
                        Icon(Icons.Default.Folder, stringResource(R.string.compare_open_b))
                    }
                    if (item.status == CompareStatus.ONLY_B || item.status == CompareStatus.DIFF_SIZE) {
                        IconButton(onClick = onDeleteB) {
                            Icon(Icons.Default.DeleteOutline, stringResource(R.string.compare_delete_in_b),
                                tint = MaterialTheme.colorScheme.error)
                        }
                    }
                }
            // زر العمليات — يعمل لأي عنصر
            if (onRunOp != null) {
                // The Box anchors the DropdownMenu to the operations button. The menu closes when
                // it is dismissed or when opMenuItems calls the closing lambda passed to it.
                Box {
                    IconButton(onClick = { showOps = true }) {
                        Icon(Icons.Default.Build, "عمليات")
                    }
                    DropdownMenu(expanded = showOps, onDismissRequest = { showOps = false }) {
                        opMenuItems(onRunOp, { showOps = false })
                    }
                }
            }
            }
        }
    }
}

/**
 * Draws one entry of the flattened tree. The row is indented by the entry's depth, and a folder
 * gets an arrow that toggles it collapsed. The card shows only the item's own name, because the
 * indentation already conveys its place in the tree. Labels, colours, size texts and the
 * show-or-hide rules for the buttons match CompareItemRow.
 */
@Composable
private fun CompareTreeItemRow(
    entry: TreeEntry,
    isCollapsed: Boolean,
    onToggleCollapse: () -> Unit,
    onOpenA: () -> Unit, onOpenB: () -> Unit,
    onDeleteA: () -> Unit, onDeleteB: () -> Unit,
    onRunOp: ((Operation) -> Unit)? = null,
    stats: Triple<Int, Long, Long>? = null
) {
    val item = entry.item
    var showOps by remember { mutableStateOf(false) }
    // 16dp per level: an entry at depth 2 starts 32dp in.
    val indent = (entry.depth * 16).dp  // مسافة بادئة 16dp لكل مستوى

    val (statusLabel, statusColor) = when (item.status) {
        CompareStatus.ONLY_A    -> stringResource(R.string.compare_only_a)    to MaterialTheme.colorScheme.errorContainer
        CompareStatus.ONLY_B    -> stringResource(R.string.compare_only_b)    to MaterialTheme.colorScheme.secondaryContainer
        CompareStatus.DIFF_SIZE -> stringResource(R.string.compare_diff_size) to MaterialTheme.colorScheme.tertiaryContainer
        CompareStatus.SAME      -> stringResource(R.string.compare_same)      to MaterialTheme.colorScheme.surfaceVariant
    }

    Row(
        modifier = Modifier.fillMaxWidth().padding(start = indent),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // زر طي/فتح للمجلدات
        if (item.isDirectory) {
            // Only the arrow is clickable for collapsing. A tap elsewhere on the card does not
            // toggle the folder.
            Text(
                if (isCollapsed) "▶" else "▼",
                modifier = Modifier.clickable { onToggleCollapse() }.padding(horizontal = 6.dp, vertical = 8.dp),
                color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall
            )
        } else {
            // A file has no arrow, so this spacer takes its place. File cards then begin after a
            // gap of similar width and stay roughly in line with their sibling folders.
            Spacer(Modifier.width(22.dp))
        }

        Card(
            modifier = Modifier.weight(1f),
            colors = CardDefaults.cardColors(containerColor = statusColor)
        ) {
            Column(Modifier.padding(horizontal = 12.dp, vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(if (item.isDirectory) "📁" else "📄", style = MaterialTheme.typography.bodyMedium)
                    // Only the last path segment is shown, on a single line, and cut short with an
                    // ellipsis when it is too long.
                    Text(item.name, modifier = Modifier.weight(1f), overflow = TextOverflow.Ellipsis,
                        maxLines = 1, style = MaterialTheme.typography.bodySmall)
                    Text(statusLabel, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall)
                }
                if (item.status == CompareStatus.DIFF_SIZE) {
                    Text("${MediaProbe.humanSize(item.sizeA)} ← → ${MediaProbe.humanSize(item.sizeB)}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                }
                // إحصائيات المجلد في وضع الشجرة
                if (item.isDirectory && stats != null) {
                    val (count, sizeA, sizeB) = stats
                    val summary = buildString {
                        append("$count ملف")
                        if (sizeA > 0L) append(" · A: ${MediaProbe.humanSize(sizeA)}")
                        if (sizeB > 0L) append(" · B: ${MediaProbe.humanSize(sizeB)}")
                    }
                    Text(summary, color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall)
                }
                Row(
                    Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // The same presence rules as the list row: a side is considered present unless
                    // the status says the item exists only on the other side.
                    val hasA = item.status != CompareStatus.ONLY_B
                    val hasB = item.status != CompareStatus.ONLY_A
                    if (hasA) {
                        IconButton(onClick = onOpenA) { Icon(Icons.Default.Folder, stringResource(R.string.compare_open_a)) }
                        if (item.status == CompareStatus.ONLY_A || item.status == CompareStatus.DIFF_SIZE) {
                            IconButton(onClick = onDeleteA) {
                                Icon(Icons.Default.DeleteOutline, stringResource(R.string.compare_delete_in_a), tint = MaterialTheme.colorScheme.error)
                            }
                        }
                    }
                    if (hasA && hasB) {
                        Text("A | B", modifier = Modifier.align(Alignment.CenterVertically).padding(horizontal = 4.dp),
                            color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.labelSmall)
                    }
                    if (hasB) {
                        IconButton(onClick = onOpenB) { Icon(Icons.Default.Folder, stringResource(R.string.compare_open_b)) }
                        if (item.status == CompareStatus.ONLY_B || item.status == CompareStatus.DIFF_SIZE) {
                            IconButton(onClick = onDeleteB) {
                                Icon(Icons.Default.DeleteOutline, stringResource(R.string.compare_delete_in_b), tint = MaterialTheme.colorScheme.error)
                            }
                        }
                    }
                    // Placed at the end of the scrollable action row, after the A and B buttons,
                    // so the menu stays reachable even when the card is narrow.
                    if (onRunOp != null) {
                Box {
                    IconButton(onClick = { showOps = true }) {
                        Icon(Icons.Default.Build, "عمليات")
                    }
                    DropdownMenu(expanded = showOps, onDismissRequest = { showOps = false }) {
                        opMenuItems(onRunOp, { showOps = false })
                    }
                }
                    }
                }
            }
        }
    }
}

// ── دوال مساعدة ───────────────────────────────────────────────────────────

private fun openItem(context: Context, treeUri: Uri, item: CompareItem) {
    // A folder opens as itself, and a file opens its parent folder. For "music/x/song.mp3" the
    // relative folder is "music/x". A file at the top level has no slash, so substringBeforeLast
    // returns the given default and an empty relative path is passed.
    val folderRel = if (item.isDirectory) item.relativePath else item.relativePath.substringBeforeLast('/', "")
    // The relative folder is resolved against the tree URI of the side that was tapped, which is A
    // or B depending on the button.
    openTreeUriFolder(context, treeUri, folderRel)
}
