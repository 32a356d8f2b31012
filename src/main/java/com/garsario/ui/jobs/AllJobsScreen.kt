/*
 * Builds one scrolling list of the app's tracked work: live background tasks, download workers,
 * paused, pending and failed download records, and stored jobs. A JobFilter chooses which of these
 * groups appear. Every list is an AllJobsViewModel flow collected as state, so each emission
 * recomposes the list, and every button hands its action back to the view model instead of editing
 * local lists. A nullable id in remembered state is handed to JobRowContent, and the
 * confirm-delete dialog opens whenever that id is set.
 */
package com.garsario.ui.jobs

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garsario.R
import com.garsario.core.model.Operation
import com.garsario.data.db.JobStatus
import com.garsario.ui.components.AppCard
import com.garsario.ui.components.AppTopBar
import com.garsario.ui.log.statusLabel
import com.garsario.ui.theme.AppSpacing

/** Which jobs the list shows; downloads and background tasks go with the active ones. */
private enum class JobFilter(val label: Int, val statuses: Set<String>?) {
    /**
     * A null status set turns off the job test below, so ALL keeps every job; tasks, downloads and
     * failed records also show under ALL because only the other two filters hide their groups.
     */
    ALL(R.string.all_jobs, null),
    /**
     * Statuses are compared as JobStatus strings, so a job whose status is in neither set appears
     * under ALL only.
     */
    ACTIVE(R.string.active_jobs, setOf(JobStatus.PENDING, JobStatus.RUNNING, JobStatus.PAUSED)),
    FINISHED(R.string.completed_jobs_section, setOf(JobStatus.DONE, JobStatus.FAILED, JobStatus.CANCELLED)),
}

/**
 * A job whose type is one of these session names reopens its tool when tapped instead of opening a
 * log, and it never gets the rerun button.
 */
private val sessionTypes = setOf(Operation.SCAN_SESSION.name, Operation.DUP_SESSION.name, Operation.COMPARE_SESSION.name)

/**
 * The Jobs tab: background tasks, downloads and processing jobs. A job's row opens its log, a scan,
 * duplicate or compare session's row reopens its tool.
 */
@Composable
fun AllJobsScreen(
    onBack: () -> Unit,
    onOpenJob: (Long) -> Unit,
    onOpenScan: () -> Unit,
    onOpenDup: () -> Unit,
    onOpenCompare: () -> Unit,
    vm: AllJobsViewModel = viewModel(),
) {
    // Downloads come from two sources: live work entries in works, and stored records split by
    // status into paused, pending and failed; records also supply a title for a worker that has
    // not reported one.
    val jobs by vm.allJobs.collectAsState()
    val tasks by vm.backgroundTasks.collectAsState()
    val works by vm.downloads.collectAsState()
    val records by vm.downloadRecords.collectAsState()
    val paused by vm.pausedDownloads.collectAsState()
    val pending by vm.pendingDownloads.collectAsState()
    val failed by vm.failedDownloads.collectAsState()
    var filter by rememberSaveable { mutableStateOf(JobFilter.ALL) }
    // Plain remember, so the id is not restored after recreation and the delete dialog does not
    // come back.
    val pendingDeleteJobId = remember { mutableStateOf<Long?>(null) }
    // The non-null assertion holds because the null case short-circuits first; under FINISHED, for
    // example, a RUNNING job is dropped and a FAILED one kept.
    val shown = jobs.filter { filter.statuses == null || it.status in filter.statuses!! }

    Scaffold(topBar = { AppTopBar(stringResource(R.string.all_jobs_title), onBack) }) { padding ->
        LazyColumn(
            Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(AppSpacing.md),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.sm),
        ) {
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.xs)) {
                    JobFilter.entries.forEach {
                        // A chip only changes local state; the job list and the group checks below
                        // are re-derived on the next composition.
                        FilterChip(selected = filter == it, onClick = { filter = it }, label = { Text(stringResource(it.label)) })
                    }
                }
            }
            // Tasks, live workers and paused or pending records count as active work, so they show
            // under ALL and ACTIVE but not under FINISHED.
            if (filter != JobFilter.FINISHED) {
                // Each source has its own key prefix so ids from different sources cannot clash,
                // since LazyColumn needs unique keys; a task passes no percent or status, so its
                // row shows an indeterminate bar.
                items(tasks, key = { "bg_${it.notifId}" }) { task ->
                    DownloadRow(task.label, null) {
                        IconButton(onClick = { vm.cancelBackground(task.notifId) }) { Icon(Icons.Default.Close, stringResource(R.string.cancel)) }
                    }
                }
                // Finished workers are dropped here, and the empty check below also treats a list
                // of only finished workers as empty.
                items(works.filter { !it.state.isFinished }, key = { "dl_${it.id}" }) { work ->
                    val title = work.progress.getString("title") ?: records.firstOrNull { it.uuid == work.id.toString() }?.title.orEmpty()
                    // The title comes from the worker's progress data, else from the record whose
                    // uuid equals the work id as text, else it is empty. Progress defaults to 0,
                    // so a new worker shows an empty bar until it reports, and a value of 45 fills
                    // it to 0.45.
                    DownloadRow(title, work.progress.getInt("progress", 0)) {
                        IconButton(onClick = { vm.pauseDownload(work.id) }) { Icon(Icons.Default.Pause, stringResource(R.string.pause_job)) }
                        IconButton(onClick = { vm.cancelDownload(work.id) }) { Icon(Icons.Default.Close, stringResource(R.string.cancel_job)) }
                    }
                }
                // Only a record whose status is exactly "paused" gets resume, the paused label and
                // dismissPaused; every other record here is labelled and dismissed as pending.
                items(paused + pending, key = { "rec_${it.uuid}" }) { rec ->
                    DownloadRow(rec.title, null, statusLabel(if (rec.status == "paused") JobStatus.PAUSED else JobStatus.PENDING)) {
                        if (rec.status == "paused") {
                            IconButton(onClick = { vm.resumeDownload(rec) }) { Icon(Icons.Default.PlayArrow, stringResource(R.string.resume_job)) }
                        }
                        IconButton(onClick = { if (rec.status == "paused") vm.dismissPaused(rec) else vm.dismissPending(rec) }) {
                            Icon(Icons.Default.Close, stringResource(R.string.delete))
                        }
                    }
                }
            }
            // Failed records show under ALL and FINISHED; a blank error message falls back to the
            // generic failed label.
            if (filter != JobFilter.ACTIVE) {
                items(failed, key = { "failed_${it.uuid}" }) { rec ->
                    DownloadRow(rec.title, null, rec.errorMsg.ifBlank { statusLabel(JobStatus.FAILED) }) {
                        TextButton(onClick = { vm.retryDownload(rec) }) { Text(stringResource(R.string.retry_failed_items)) }
                        IconButton(onClick = { vm.dismissFailed(rec) }) { Icon(Icons.Default.Close, stringResource(R.string.delete)) }
                    }
                }
            }
            // && binds tighter than ||: the first clause is true under FINISHED or when all four
            // active sources are empty, the second under ACTIVE or when there are no failed
            // records. Under ACTIVE with no jobs, one failed record and nothing active, the result
            // is true and the empty message shows.
            val noOtherRows = (filter == JobFilter.FINISHED || tasks.isEmpty() && works.all { it.state.isFinished } && paused.isEmpty() && pending.isEmpty()) &&
                (filter == JobFilter.ACTIVE || failed.isEmpty())
            if (shown.isEmpty() && noOtherRows) item { Text(stringResource(R.string.no_jobs), color = MaterialTheme.colorScheme.onSurfaceVariant) }
            items(shown, key = { "job_${it.id}" }) { job ->
                val isSession = job.type in sessionTypes
                // The three session names go to their tool callbacks, and any other type opens the
                // job by id.
                ElevatedCard(Modifier.fillMaxWidth().clickable {
                    when (job.type) {
                        Operation.SCAN_SESSION.name -> onOpenScan()
                        Operation.DUP_SESSION.name -> onOpenDup()
                        Operation.COMPARE_SESSION.name -> onOpenCompare()
                        else -> onOpenJob(job.id)
                    }
                }) {
                    JobRowContent(job, isSession, job.status == JobStatus.RUNNING, vm, pendingDeleteJobId)
                    // A failed or cancelled job can run again: its unfinished items in a new job.
                    if (!isSession && (job.status == JobStatus.FAILED || job.status == JobStatus.CANCELLED)) {
                        TextButton(onClick = { vm.rerunJob(job.id) }, Modifier.padding(start = AppSpacing.xs)) {
                            Text(stringResource(R.string.rerun_job))
                        }
                    }
                }
            }
        }
    }

    // Outside taps and both buttons clear the id first; deleteJob runs only on confirm, with the
    // id captured when the dialog was composed.
    pendingDeleteJobId.value?.let { id ->
        AlertDialog(
            onDismissRequest = { pendingDeleteJobId.value = null },
            confirmButton = {
                Button(onClick = { pendingDeleteJobId.value = null; vm.deleteJob(id) }) { Text(stringResource(R.string.delete)) }
            },
            dismissButton = { OutlinedButton(onClick = { pendingDeleteJobId.value = null }) { Text(stringResource(R.string.cancel)) } },
            title = { Text(stringResource(R.string.delete_job)) },
            text = { Text(stringResource(R.string.log_delete_job_msg)) },
        )
    }
}

/** A download or background task: its title, a bar ([percent] of a download) or a status line, and its actions. */
@Composable
private fun DownloadRow(title: String, percent: Int?, status: String? = null, actions: @Composable () -> Unit) {
    // A status string takes precedence over percent; a percent of 37 draws a bar at 0.37, and with
    // neither value the bar is indeterminate.
    AppCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(AppSpacing.xxs)) {
                Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis)
                when {
                    status != null -> Text(status, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    percent != null -> LinearProgressIndicator(progress = { percent / 100f }, modifier = Modifier.fillMaxWidth())
                    else -> LinearProgressIndicator(Modifier.fillMaxWidth())
                }
            }
            // The actions come after the weighted column, so they keep their own width and a long
            // title is cut with an ellipsis.
            actions()
        }
    }
}
