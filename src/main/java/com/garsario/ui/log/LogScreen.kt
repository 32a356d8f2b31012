/*
 * Renders the detail screen for one job: it collects the job, its items and its log lines as flows
 * from LogViewModel keyed by jobId, then lays them out in one scrolling list. The list holds a
 * header, progress and action buttons, a size-savings card for compression job types, one row per
 * item, and the log text. Destructive actions go through three confirmation dialogs, each shown
 * while a local remembered state is set. The dialogs and buttons delegate the actual work to the
 * view model, and results are reported back through toasts from its callbacks.
 */
package com.garsario.ui.log

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garsario.R
import com.garsario.core.MediaProbe
import com.garsario.core.openTreeUriFolder
import com.garsario.data.db.JobEntity
import com.garsario.data.db.JobItemEntity
import com.garsario.data.db.LogLineEntity
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

/**
 * Entry composable; onBack is called by the back icon and also right after a job deletion is
 * confirmed, so the caller must be able to leave this screen.
 */
@Composable
fun LogScreen(jobId: Long, onBack: () -> Unit, vm: LogViewModel = viewModel()) {
    // Job starts as null, so every job-dependent part of the list and toolbar stays hidden until
    // the flow's first emission.
    val job by vm.job(jobId).collectAsState(initial = null)
    val items by vm.items(jobId).collectAsState(initial = emptyList())
    val logs by vm.logs(jobId).collectAsState(initial = emptyList())
    val clipboard = LocalClipboardManager.current
    val context = LocalContext.current
    // Three independent dialog triggers; pendingDeleteItem doubles as the flag and the target, so
    // a non-null value both shows the single-item dialog and names the item to delete.
    var confirmDeleteFailed by remember { mutableStateOf(false) }
    var confirmDeleteJob by remember { mutableStateOf(false) }
    var pendingDeleteItem by remember { mutableStateOf<JobItemEntity?>(null) }

    Scaffold(
        topBar = {
            TopAppBar(title = { JobTitle(job) }, navigationIcon = { BackIcon(onBack) }, actions = {
                LogActions(logs, clipboard, context, vm, jobId, job, onDeleteJob = { confirmDeleteJob = true })
            })
        }
    ) { padding ->
        LazyColumn(modifier = Modifier.fillMaxSize().padding(padding), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Header and summary are emitted only once the job has loaded.
            job?.let { j ->
                item { JobHeader(j) }
                item { JobSummary(j, items, context, vm, onDeleteFailed = { confirmDeleteFailed = true }) }
            }
            job?.let { j ->
                val isCompressJob = j.type in setOf("AUDIO_COMPRESS", "AUDIO_COMPRESS_INPLACE", "AUDIO_PIPELINE", "AUDIO_BATCH_SPBT", "AUDIO_SPEED", "VIDEO_COMPRESS")
                // Only finished items with both sizes positive count, so items with unknown sizes
                // cannot skew the totals or divide by zero.
                val doneItems = items.filter { it.status == "DONE" && it.sizeIn > 0 && it.sizeOut > 0 }
                if (isCompressJob && doneItems.isNotEmpty()) {
                    val totalIn = doneItems.sumOf { it.sizeIn }
                    val totalOut = doneItems.sumOf { it.sizeOut }
                    val saved = totalIn - totalOut
                    // Integer percentage of bytes saved, truncated; e.g. totalIn 1000, totalOut
                    // 250 gives saved 750 and pct 75. If output grew, saved and pct come out
                    // negative.
                    val pct = if (totalIn > 0) (saved * 100 / totalIn).toInt() else 0
                    item { SavingsReport(totalIn, totalOut, saved, pct) }
                }
            }
            // Same type set as above, recomputed outside the let so rows can decide whether to
            // show per-item sizes even when job is null (then it is false).
            val isCompressJob = job?.type in setOf("AUDIO_COMPRESS", "AUDIO_COMPRESS_INPLACE", "AUDIO_PIPELINE", "AUDIO_BATCH_SPBT", "AUDIO_SPEED", "VIDEO_COMPRESS")
            // Rows are keyed by item id so each row keeps its identity when the item list changes
            // order or length.
            items(items.size, key = { "item-${items[it].id}" }) { idx ->
                val it = items[idx]
                ItemRow(it,
                    showSizes = isCompressJob,
                    onOpen = { openItemFile(context, it) },
                    onDelete = { pendingDeleteItem = it }
                )
            }
            // The log header is always shown; the lines block is added only when there is at least
            // one line.
            item { LogSectionHeader() }
            if (logs.isNotEmpty()) item { LogLines(logs) }
        }
    }

    // Count is taken from the currently loaded items when the dialog is composed, for the message
    // text only; the view model reports its own deleted count afterwards.
    if (confirmDeleteFailed) {
        val failedCount = items.count { it.status == "FAILED" }
        AlertDialog(
            onDismissRequest = { confirmDeleteFailed = false },
            confirmButton = {
                Button(onClick = {
                    confirmDeleteFailed = false
                    vm.deleteFailed(jobId) { count ->
                        Toast.makeText(context, context.getString(R.string.log_deleted_count, count), Toast.LENGTH_SHORT).show()
                    }
                }) { DeleteFailedLabel() }
            },
            dismissButton = {
                OutlinedButton(onClick = { confirmDeleteFailed = false }) { DismissLabel() }
            },
            title = { DeleteFailedTitle() },
            text = { Text(stringResource(R.string.log_delete_failed_msg, failedCount)) }
        )
    }

    // Confirming starts deleteJob and navigates back at once, without waiting for the deletion to
    // finish.
    if (confirmDeleteJob) {
        AlertDialog(
            onDismissRequest = { confirmDeleteJob = false },
            confirmButton = {
                Button(onClick = {
                    confirmDeleteJob = false
                    vm.deleteJob(jobId)
                    onBack()
                }, colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)) { DeleteJobLabel() }
            },
            dismissButton = {
                OutlinedButton(onClick = { confirmDeleteJob = false }) { DismissLabel() }
            },
            title = { DeleteJobTitle() },
            text = { DeleteJobText() }
        )
    }

    // The state is cleared before deleteOne runs, so the dialog closes immediately; the callback's
    // ok flag picks the success or failure toast. The message embeds the item's displayName, while
    // deletion targets its inputUri.
    pendingDeleteItem?.let { item ->
        AlertDialog(
            onDismissRequest = { pendingDeleteItem = null },
            confirmButton = {
                Button(onClick = {
                    pendingDeleteItem = null
                    vm.deleteOne(item.inputUri) { ok ->
                        Toast.makeText(context, context.getString(if (ok) R.string.log_deleted_file else R.string.log_delete_failed_toast), Toast.LENGTH_SHORT).show()
                    }
                }, colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)) { DeleteOneLabel() }
            },
            dismissButton = {
                OutlinedButton(onClick = { pendingDeleteItem = null }) { DismissLabel() }
            },
            title = { DeleteOneTitle() },
            text = { Text("حذف:\n${item.displayName}\nنهائياً من مكانه. لا يمكن التراجع. متابعة؟") }
        )
    }
}

/**
 * Opens an item's input URI in any app that accepts it; the wildcard MIME type leaves the choice
 * of handler to the system.
 */
private fun openItemFile(context: Context, item: JobItemEntity) {
    // Any exception from building or starting the intent, such as no app able to handle it, turns
    // into a false result and a toast instead of a crash.
    val ok = runCatching {
        val i = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(Uri.parse(item.inputUri), "*/*")
            // NEW_TASK lets the launch work from a non-activity context; the read grant lets the
            // receiving app read the content URI.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(i)
    }.isSuccess
    if (!ok) Toast.makeText(context, context.getString(R.string.log_open_file_failed), Toast.LENGTH_SHORT).show()
}

/**
 * Parses the stored folder string and hands the tree URI to openTreeUriFolder; on a parse failure
 * it shows a toast and returns early.
 */
private fun openInFileManager(context: Context, folderUri: String) {
    val tree = runCatching { Uri.parse(folderUri) }.getOrNull() ?: run {
        Toast.makeText(context, context.getString(R.string.log_open_fm_failed), Toast.LENGTH_SHORT).show(); return
    }
    openTreeUriFolder(context, tree)
}

/**
 * One card per job item, with its status mark, name, progress or size report, and error text.
 */
@Composable
private fun ItemRow(
    item: JobItemEntity,
    showSizes: Boolean = false,
    onOpen: () -> Unit = {},
    onDelete: () -> Unit = {}
) {
    ElevatedCard(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth().padding(start = 12.dp, top = 4.dp, end = 4.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(statusEmoji(item.status))
            Column(Modifier.weight(1f)) {
                Text(item.displayName, maxLines = 1, style = MaterialTheme.typography.bodyMedium)
                // Progress is stored as 0 to 100 and scaled to the 0 to 1 range the indicator
                // expects; e.g. 40 becomes 0.4.
                if (item.status == "RUNNING") LinearProgressIndicator(progress = { item.progress/100f }, modifier = Modifier.fillMaxWidth().padding(top=4.dp))
                if (showSizes && item.status == "DONE" && item.sizeIn > 0 && item.sizeOut > 0) {
                    // Per-item saving, truncated; e.g. sizeIn 800, sizeOut 600 gives 200*100/800 =
                    // 25. The guard above ensures sizeIn is positive.
                    val pct = ((item.sizeIn - item.sizeOut) * 100 / item.sizeIn).toInt()
                    val report = stringResource(R.string.compress_report_item, MediaProbe.humanSize(item.sizeIn), MediaProbe.humanSize(item.sizeOut), pct)
                    Text(report, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary)
                }
                item.error?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error) }
            }
            // The open and delete buttons appear only on failed items, which makes them the only
            // path into the single-item delete dialog.
            if (item.status == "FAILED") {
                IconButton(onClick = onOpen) { OpenIcon() }
                IconButton(onClick = onDelete) { DeleteIcon() }
            }
        }
    }
}

/**
 * Maps a status string to its localized label; any unrecognized status falls back to the failed
 * label.
 */
@Composable
internal fun statusLabel(status: String) = stringResource(
    when (status) {
        "RUNNING" -> R.string.status_running
        "DONE" -> R.string.status_done
        "FAILED" -> R.string.status_failed
        "CANCELLED" -> R.string.status_cancelled
        "PENDING" -> R.string.status_pending
        "PAUSED" -> R.string.status_paused
        else -> R.string.status_failed
    }
)

/**
 * Compact status mark for item rows; every status other than the three listed, including PENDING
 * and PAUSED, shows a bullet.
 */
private fun statusEmoji(status: String) = when (status) {
    "RUNNING" -> "⏳"
    "DONE" -> "✔"
    "FAILED" -> "✗"
    else -> "•"
}

/**
 * Shows an empty title while the job is still null.
 */
@Composable
private fun JobTitle(job: JobEntity?) = Text(job?.title.orEmpty(), maxLines = 1)

@Composable
private fun BackIcon(onBack: () -> Unit) = IconButton(onClick = onBack) {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
}

/**
 * Toolbar actions; the set of lifecycle buttons depends on the job's current status.
 */
@Composable
private fun LogActions(
    logs: List<LogLineEntity>, clipboard: ClipboardManager, context: Context, vm: LogViewModel,
    jobId: Long, job: JobEntity?, onDeleteJob: () -> Unit
) {
    // Copies every log line joined by newlines as one clipboard text.
    IconButton(onClick = { clipboard.setText(AnnotatedString(logs.joinToString("\n") { it.text })) }) {
        Icon(Icons.Default.ContentCopy, contentDescription = stringResource(R.string.log_copy_cd))
    }
    // The folder button needs the job's outputFolderUri, so it appears only after the job loads.
    job?.let { j -> IconButton(onClick = { openInFileManager(context, j.outputFolderUri) }) {
        Icon(Icons.Default.Folder, contentDescription = stringResource(R.string.log_open_folder))
    } }
    // A null status (job not loaded) or any other status matches neither branch, so no pause,
    // cancel or resume button is shown.
    when (job?.status) {
        "PENDING", "RUNNING" -> {
            IconButton(onClick = { vm.pauseJob(jobId) }) { Icon(Icons.Default.Pause, contentDescription = stringResource(R.string.pause_job)) }
            IconButton(onClick = { vm.cancelJob(jobId) }) { Icon(Icons.Default.Close, contentDescription = stringResource(R.string.cancel_job)) }
        }
        "PAUSED" -> IconButton(onClick = { vm.resumeJob(jobId) }) { Icon(Icons.Default.PlayArrow, contentDescription = stringResource(R.string.resume_job)) }
    }
    // Delete only raises the confirmation flag; the job is deleted from the dialog, and this
    // button shows even before the job loads.
    IconButton(onClick = onDeleteJob) { Icon(Icons.Default.Delete, contentDescription = stringResource(R.string.delete_job)) }
}

@Composable
private fun JobHeader(job: JobEntity) = Column {
    Text(job.title, style = MaterialTheme.typography.titleMedium)
    Text(statusLabel(job.status), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/**
 * Shows completed/total progress plus the bulk actions that apply to this job.
 */
@Composable
private fun JobSummary(job: JobEntity, items: List<JobItemEntity>, context: Context, vm: LogViewModel, onDeleteFailed: () -> Unit) {
    Text(stringResource(R.string.progress_format, job.completed, job.total))
    // The bar is skipped when total is 0; e.g. completed 3 of total 12 fills a quarter.
    if (job.total > 0) LinearProgressIndicator(progress = { job.completed.toFloat() / job.total }, modifier = Modifier.fillMaxWidth())
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The bulk delete button appears only while at least one loaded item has failed, and it
        // only opens the confirmation dialog.
        if (items.any { it.status == "FAILED" }) OutlinedButton(onClick = onDeleteFailed) { Text(stringResource(R.string.log_delete_failed_btn)) }
        // Any job type ending in RENAME offers undo; the toast is shown from the view model's
        // completion callback.
        if (job.type.endsWith("RENAME")) OutlinedButton(onClick = {
            vm.undoRename(job.id) { Toast.makeText(context, context.getString(R.string.log_undo_rename_done), Toast.LENGTH_SHORT).show() }
        }) { Text(stringResource(R.string.log_undo_rename)) }
    }
}

/**
 * Job-wide totals in human-readable sizes, reusing the per-item string format, then the saved
 * amount on its own line.
 */
@Composable
private fun SavingsReport(totalIn: Long, totalOut: Long, saved: Long, pct: Int) = ElevatedCard(Modifier.fillMaxWidth()) {
    Column(Modifier.padding(12.dp)) {
        Text(stringResource(R.string.compress_report_title), style = MaterialTheme.typography.titleSmall)
        Text("${stringResource(R.string.compress_report_total)}: " +
            stringResource(R.string.compress_report_item, MediaProbe.humanSize(totalIn), MediaProbe.humanSize(totalOut), pct))
        Text(MediaProbe.humanSize(saved), color = MaterialTheme.colorScheme.primary)
    }
}

@Composable
private fun LogSectionHeader() = Text(stringResource(R.string.log_section), style = MaterialTheme.typography.titleSmall)

/**
 * Renders all log lines in a single list item, so the whole log is composed together.
 */
@Composable
private fun LogLines(logs: List<LogLineEntity>) = Column {
    logs.forEach { Text(it.text, style = MaterialTheme.typography.bodySmall) }
}

/**
 * Small wrappers for the dialog labels, titles and icons used above.
 */
@Composable private fun DeleteFailedLabel() = Text(stringResource(R.string.log_delete_failed_btn))
@Composable private fun DeleteFailedTitle() = Text(stringResource(R.string.log_delete_failed_title))
@Composable private fun DismissLabel() = Text(stringResource(R.string.cancel))
@Composable private fun DeleteJobLabel() = Text(stringResource(R.string.delete))
@Composable private fun DeleteJobTitle() = Text(stringResource(R.string.delete_job))
@Composable private fun DeleteJobText() = Text(stringResource(R.string.log_delete_job_msg))
@Composable private fun DeleteOneLabel() = Text(stringResource(R.string.delete))
@Composable private fun DeleteOneTitle() = Text(stringResource(R.string.log_delete))
@Composable private fun OpenIcon() = Icon(Icons.AutoMirrored.Filled.OpenInNew, contentDescription = stringResource(R.string.log_open_cd))
@Composable private fun DeleteIcon() = Icon(Icons.Default.Delete, contentDescription = stringResource(R.string.log_delete_cd))
