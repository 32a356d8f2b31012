/*
 * Shows the app's diagnostic log file as a newest-first list that can be filtered and paged, and
 * lets the user select and copy lines. A polling effect loads the file's non-blank lines into
 * state. A remembered filter derives the displayed list from them, and a 200-line page window is
 * cut from that list. Selection indices are positions inside that window, so paging, filtering and
 * reloads either clear the selection or pause while it exists. The top bar switches between a
 * browsing mode and a selection mode according to whether any line is selected. Clearing the log
 * goes through a confirmation dialog.
 */
package com.garsario.ui.settings

import android.widget.Toast
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garsario.core.FileLog
import kotlinx.coroutines.delay
import java.io.File

/**
 * ── شاشة سجل التشخيص ───────────────────────────────────────────────────────
 * Paged (200 lines) · filter by level incl. [Ad] ads · tap to select/copy any lines.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun DiagnosticLogScreen(onBack: () -> Unit) {
    // Holds the raw non-blank lines in file order. Only the poll loop and the clear dialog assign
    // it.
    var lines          by remember { mutableStateOf(listOf<String>()) }
    var logFilter      by remember { mutableStateOf(0) }   // 0=All 1=Errors 2=Warnings 3=Ads
    // Requested page index, which may be out of range after the list shrinks. Reads go through
    // safePage instead.
    var page           by remember { mutableStateOf(0) }
    // Positions within pageLines, not within the whole log, so an index means nothing once the
    // page changes.
    var selectedIndices by remember { mutableStateOf(setOf<Int>()) }
    var confirmClear   by remember { mutableStateOf(false) }
    val clipboard       = LocalClipboardManager.current
    val context         = LocalContext.current
    val listState       = rememberLazyListState()
    // Number of lines per page. It drives both totalPages and the subList window.
    val pageSize        = 200

    // Polls the log file every two seconds for as long as the screen is shown, holding still while
    // lines are selected; a missing path or a failed read yields an empty list rather than an error.
    LaunchedEffect(Unit) {
        while (true) {
            // Skipping the reload while lines are selected keeps pageLines stable, so the selected
            // positions still point at the same text until the user copies or cancels.
            if (selectedIndices.isEmpty()) lines = FileLog.path()?.let { p ->
                runCatching { File(p).readLines().filter { l -> l.isNotBlank() } }.getOrNull()
            } ?: emptyList()
            delay(2_000)
        }
    }

    // Recomputed only when the lines or the filter change. asReversed returns a reversed view, so
    // the file's last line is shown first.
    val displayed = remember(lines, logFilter) {
        when (logFilter) {
            // Filters 1 to 3 are plain substring checks, and a line containing several markers
            // passes each matching filter.
            1    -> lines.filter { "✗" in it }
            2    -> lines.filter { "⚠" in it }
            3    -> lines.filter { "[Ad]" in it }
            else -> lines
        }.asReversed()
    }
    // Rounds up and never drops below one page. For example, 450 lines give (450+199)/200 = 3
    // pages, and 0 lines give 0, which is raised to 1 so the coerceIn below has a valid range.
    val totalPages = ((displayed.size + pageSize - 1) / pageSize).coerceAtLeast(1)
    // Clamps a page that no longer exists. If page is 2 and a filter leaves 150 lines, totalPages
    // is 1 and safePage becomes 0.
    val safePage   = page.coerceIn(0, totalPages - 1)
    val pageLines  = remember(displayed, safePage) {
        // Page 1 starts at 200 and ends at min(400, size). With 250 lines the window is 200 until
        // 250.
        val from = safePage * pageSize
        val to   = minOf(from + pageSize, displayed.size)
        // The guard returns an empty list when from equals to, which happens when displayed is
        // empty.
        if (from < to) displayed.subList(from, to) else emptyList()
    }

    // Clears the selection when the page or its lines change because the indices are page-relative;
    // without this, the same positions would silently select different lines.
    LaunchedEffect(safePage, pageLines) { selectedIndices = emptySet() }
    // Drives the top bar's title, navigation icon, actions and colors, plus the row checkboxes and
    // the hint text.
    val selectionActive = selectedIndices.isNotEmpty()

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column(Modifier.fillMaxWidth()) {
                        // The title row shows the selected count in selection mode and the screen
                        // title otherwise.
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            if (selectionActive)
                                Text("${selectedIndices.size} محدد",
                                    color      = MaterialTheme.colorScheme.secondary,
                                    fontWeight = FontWeight.Bold,
                                    fontSize   = 15.sp,
                                    modifier   = Modifier.weight(1f))
                            else
                                Text("سجل التشخيص", fontWeight = FontWeight.Bold, fontSize = 17.sp,
                                    modifier = Modifier.weight(1f))
                        }
                        // Filter chips are hidden while selecting, because changing the filter
                        // would invalidate the selected positions.
                        if (!selectionActive) {
                            Row(Modifier
                                .fillMaxWidth()
                                .horizontalScroll(rememberScrollState())
                                .padding(top = 2.dp),
                                verticalAlignment = Alignment.CenterVertically) {
                                // The chip index is written straight into logFilter. This label
                                // order must stay aligned with the filter codes used in displayed
                                // and in the empty-state message.
                                listOf("الكل", "أخطاء", "تحذيرات", "🎯 إعلانات").forEachIndexed { idx, lbl ->
                                    val isAds = idx == 3
                                    FilterChip(
                                        selected = logFilter == idx,
                                        onClick  = { logFilter = idx; page = 0; selectedIndices = emptySet() },
                                        label    = { Text(lbl, fontSize = 11.sp) },
                                        modifier = Modifier.padding(horizontal = 2.dp),
                                        colors   = if (isAds) FilterChipDefaults.filterChipColors(
                                            selectedContainerColor          = Color(0xFF1A0E00),
                                            selectedLabelColor              = Color(0xFFFF6D00),
                                        ) else FilterChipDefaults.filterChipColors()
                                    )
                                }
                                Spacer(Modifier.width(4.dp))
                                // Shows the number of lines that pass the current filter across
                                // all pages, not just the current page.
                                Text("${displayed.size}", fontSize = 10.sp,
                                    color = MaterialTheme.colorScheme.outline)
                            }
                        }
                    }
                },
                navigationIcon = {
                    if (selectionActive)
                        TextButton(onClick = { selectedIndices = emptySet() }) { Text("إلغاء") }
                    else
                        IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, "رجوع") }
                },
                actions = {
                    if (selectionActive) {
                        // True when every row on the page is selected. The button then clears the
                        // selection instead of selecting all rows.
                        val allS = pageLines.indices.all { it in selectedIndices }
                        TextButton(onClick = {
                            selectedIndices = if (allS) emptySet() else pageLines.indices.toSet()
                        }) { Text(if (allS) "إلغاء الكل" else "تحديد الكل") }
                        Button(
                            onClick  = {
                                val text = selectedIndices.sorted().mapNotNull { pageLines.getOrNull(it) }.joinToString("\n")
                                clipboard.setText(AnnotatedString(text))
                                Toast.makeText(context, "✅ تم نسخ ${selectedIndices.size} سطر", Toast.LENGTH_SHORT).show()
                                selectedIndices = emptySet()
                            },
                            modifier = Modifier.padding(horizontal = 4.dp),
                            colors   = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.secondary)
                        ) { Text("📋 نسخ (${selectedIndices.size})", fontSize = 12.sp) }
                    } else {
                        // Copies only the current page, not the whole log. A blank page copies
                        // nothing and shows no toast.
                        TextButton(onClick = {
                            val t = pageLines.joinToString("\n")
                            if (t.isNotBlank()) { clipboard.setText(AnnotatedString(t))
                                Toast.makeText(context, "✅ نُسخت ${pageLines.size} سطر", Toast.LENGTH_SHORT).show() }
                        }) { Text("نسخ الصفحة", fontSize = 12.sp) }
                        // Opens the confirmation dialog below instead of clearing right away.
                        IconButton(onClick = { confirmClear = true }) {
                            Icon(Icons.Default.Delete, "مسح السجل") }
                    }
                },
                colors = if (selectionActive) TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.secondaryContainer) else TopAppBarDefaults.topAppBarColors()
            )
        }
    ) { padding ->
        if (displayed.isEmpty()) {
            // Empty state message, chosen per filter so an empty filter result is not mistaken for
            // an empty log.
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text(when (logFilter) {
                    1    -> "لا توجد أخطاء مسجّلة"
                    2    -> "لا توجد تحذيرات مسجّلة"
                    3    -> "لا توجد سطور إعلانات مسجّلة"
                    else -> "السجل فارغ"
                }, color = MaterialTheme.colorScheme.outline)
            }
        } else {
            Column(Modifier.fillMaxSize().padding(padding)) {
                // The pager row appears only when there is more than one page.
                if (totalPages > 1) {
                    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
                        horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        // Because the list is newest first, Next moves to older lines. The coerce
                        // keeps page in range even if totalPages changes before the click.
                        TextButton(enabled = safePage < totalPages - 1,
                            onClick = { page = (safePage + 1).coerceAtMost(totalPages - 1) }) { Text("التالي") }
                        Text("صفحة ${safePage + 1} / $totalPages", style = MaterialTheme.typography.labelMedium)
                        Row {
                            TextButton(enabled = safePage > 0, onClick = { page = (safePage - 1).coerceAtLeast(0) }) { Text("السابق") }
                            // Jumps back to page 0, which holds the newest lines.
                            TextButton(enabled = safePage != 0,           onClick = { page = 0 }) { Text("الأول") }
                        }
                    }
                }
                // Hint about tap and long-press behaviour, shown only while a selection exists.
                if (selectionActive) {
                    Text("اضغط لتحديد/إلغاء · اضغط مطولاً لتحديد",
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 2.dp),
                        color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.labelSmall)
                }
                LazyColumn(
                    Modifier.fillMaxSize().padding(horizontal = 8.dp),
                    state = listState,
                    contentPadding = PaddingValues(vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp)
                ) {
                    // idx is the position inside pageLines. It is the same value stored in
                    // selectedIndices.
                    items(pageLines.size) { idx ->
                        val line     = pageLines[idx]
                        val selected = idx in selectedIndices
                        val isError  = "✗" in line
                        val isWarn   = "⚠" in line
                        val isLoad   = " → load:" in line
                        // Lines with either marker count as ad lines for coloring. The Ads filter
                        // above matches only "[Ad]".
                        val isAds    = "[Ad]" in line || "#270f0d" in line
                        Row(modifier = Modifier
                            .fillMaxWidth()
                            .then(if (selected) Modifier.background(MaterialTheme.colorScheme.secondaryContainer) else Modifier)
                            .combinedClickable(
                                onClick     = { if (selectionActive) selectedIndices = if (selected) selectedIndices - idx else selectedIndices + idx },
                                onLongClick = { selectedIndices = selectedIndices + idx }
                            ).padding(vertical = 1.dp),
                            verticalAlignment = Alignment.CenterVertically) {
                            // The checkbox gives a second way to toggle the same index set as the
                            // row tap.
                            if (selectionActive) Checkbox(checked = selected,
                                onCheckedChange = { selectedIndices = if (it) selectedIndices + idx else selectedIndices - idx },
                                modifier = Modifier.size(28.dp).padding(end = 4.dp))
                            Text(text = line, fontFamily = FontFamily.Monospace, fontSize = 9.sp,
                                lineHeight = 12.sp,
                                color = when {
                                    isError -> MaterialTheme.colorScheme.error
                                    isWarn  -> Color(0xFFFF8F00)
                                    isLoad  -> Color(0xFF42A5F5)
                                    isAds   -> Color(0xFFFF6D00)
                                    "JS" in line         -> Color(0xFF81C784)
                                    "PARSE" in line      -> Color(0xFFCE93D8)
                                    "CLEAN_FINAL" in line -> Color(0xFF80CBC4)
                                    else                 -> MaterialTheme.colorScheme.onSurface
                                }, modifier = Modifier.weight(1f))
                        }
                    }
                }
            }
        }
    }

    // The dialog lives outside the Scaffold and is shown whenever confirmClear is true.
    if (confirmClear) {
        // Dismissing by tapping outside only closes the dialog.
        AlertDialog(onDismissRequest = { confirmClear = false },
            title = { Text("مسح السجل؟") },
            text  = { Text("سيتم حذف جميع السجلات.") },
            confirmButton = { Button(onClick = { FileLog.clear(); lines = emptyList(); confirmClear = false },
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)) { Text("مسح") } },
            dismissButton = { OutlinedButton(onClick = { confirmClear = false }) { Text("إلغاء") } })
    }
}
