/*
 * Renders one job row: the title, a subtitle that is either session text or status and progress,
 * action icons chosen by the job's status, a progress bar while running, and retry or open buttons
 * once a non-session job has finished. Click handlers come from the private factory functions
 * below and are wrapped in remember, so recompositions with the same job instance reuse the same
 * lambda. Deletion never reaches the view model from here: the delete icon only writes the job id
 * into the caller-owned pendingDeleteJobId state, and confirming is left to whoever observes it.
 */
package com.garsario.ui.jobs

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garsario.R
import com.garsario.core.openTreeUriFolder
import com.garsario.data.db.JobEntity
import com.garsario.ui.log.statusLabel

/**
 * isSession swaps the subtitle for session text and suppresses both the progress bar and the
 * finished-job buttons. The status icons and the delete icon still appear for sessions.
 */
@Composable
internal fun JobRowContent(
    job: JobEntity,
    isSession: Boolean,
    isRunning: Boolean,
    vm: AllJobsViewModel,
    pendingDeleteJobId: MutableState<Long?>,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // weight(1f) gives the text column whatever width the icons leave, so a long title is
            // ellipsized rather than pushing the icons off the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                Text(
                    text = job.title,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    softWrap = false,
                    overflow = TextOverflow.Ellipsis,
                )
                if (isSession) {
                    Text(
                        text = stringResource(if (isRunning) R.string.session_running else R.string.session_tap_to_reopen),
                        style = MaterialTheme.typography.bodySmall,
                        color = if (isRunning) MaterialTheme.colorScheme.tertiary
                                else MaterialTheme.colorScheme.primary,
                    )
                } else {
                    // Joins the status label with the formatted counts, for example completed 3
                    // and total 10 passed into progress_format.
                    Text(
                        text = "${statusLabel(job.status)} · ${stringResource(R.string.progress_format, job.completed, job.total)}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }

            // ── Action icons ──────────────────────────────────────────────────
            when (job.status) {
                "PENDING", "RUNNING" -> {
                    // PENDING and RUNNING get pause and cancel, and PAUSED gets resume only. Any
                    // other status gets no status icon, leaving just delete.
                    IconButton(onClick = remember(vm, job) { pauseAction(vm, job) }) { PauseIcon() }
                    IconButton(onClick = remember(vm, job) { cancelAction(vm, job) }) { CancelIcon() }
                }
                "PAUSED" -> {
                    IconButton(onClick = remember(vm, job) { resumeAction(vm, job) }) { ResumeIcon() }
                }
            }
            // Shown for every status. The key is job alone because the lambda never touches vm.
            IconButton(onClick = remember(job) { deleteAction(job, pendingDeleteJobId) }) { DeleteIcon() }
        }

        // The determinate bar needs total above zero so the division cannot divide by zero. For
        // example, completed 3 of total 12 gives 0.25. The lambda reads job at call time and is
        // rebuilt when job changes.
        if (isRunning && !isSession && job.total > 0) {
            LinearProgressIndicator(
                progress = remember<() -> Float>(job) { { job.completed.toFloat() / job.total } },
                modifier = Modifier.fillMaxWidth(),
            )
        } else if (isRunning && !isSession) {
            // Running with total 0 or less falls back to an indeterminate bar, since there is no
            // fraction to show.
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }

        // ── Actions for finished jobs ─────────────────────────────────────────
        if (!isSession && (job.status == "DONE" || job.status == "FAILED" || job.status == "CANCELLED")) {
            // Reached only for DONE, FAILED or CANCELLED rows that are not sessions.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // DONE with 8 of 10 completed still offers retry, while DONE with 10 of 10 shows
                // only Open. CANCELLED never offers retry.
                val shouldShowRetry = job.status == "FAILED" ||
                    (job.status == "DONE" && job.completed < job.total)
                if (shouldShowRetry) {
                    TextButton(
                        onClick = remember(vm, job) { retryAction(vm, job) },
                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
                    ) { RetryLabel() }
                }
                // Open is offered for all three finished statuses, whether or not retry is shown.
                TextButton(
                    onClick = remember(vm, job) { openAction(vm, job) },
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
                ) { OpenLabel() }
            }
        }
    }
}

/**
 * Each factory captures job.id when the lambda is built. Because the callers remember it per job,
 * a new JobEntity instance yields a new lambda with a fresh id.
 */
private fun pauseAction(vm: AllJobsViewModel, job: JobEntity): () -> Unit = { vm.pauseJob(job.id) }
private fun cancelAction(vm: AllJobsViewModel, job: JobEntity): () -> Unit = { vm.cancelJob(job.id) }
private fun resumeAction(vm: AllJobsViewModel, job: JobEntity): () -> Unit = { vm.resumeJob(job.id) }
/**
 * Retry passes only the id, and the view model's retryFailed decides which items to rerun.
 */
private fun retryAction(vm: AllJobsViewModel, job: JobEntity): () -> Unit = { vm.retryFailed(job.id) }
/** Asks for the delete confirmation of [job]. */
private fun deleteAction(job: JobEntity, pendingDeleteJobId: MutableState<Long?>): () -> Unit = { pendingDeleteJobId.value = job.id }
/** Opens a finished job's folder in a file manager (the row itself opens its log). */
private fun openAction(vm: AllJobsViewModel, job: JobEntity): () -> Unit =
    { openTreeUriFolder(vm.getApplication(), Uri.parse(job.outputFolderUri)) }

/**
 * Each icon's contentDescription comes from a string resource, so screen readers announce the
 * action rather than the image.
 */
@Composable private fun PauseIcon() = Icon(Icons.Default.Pause, contentDescription = stringResource(R.string.pause_job))
@Composable private fun CancelIcon() = Icon(Icons.Default.Close, contentDescription = stringResource(R.string.cancel_job))
@Composable private fun ResumeIcon() = Icon(Icons.Default.PlayArrow, contentDescription = stringResource(R.string.resume_job))
@Composable private fun DeleteIcon() = Icon(Icons.Default.Delete, contentDescription = stringResource(R.string.delete_job))
/**
 * The two text buttons get their labels from here, which keeps resource lookups inside composable
 * scope.
 */
@Composable private fun RetryLabel() = Text(stringResource(R.string.retry_failed_items))
@Composable private fun OpenLabel() = Text(stringResource(R.string.log_open_folder))
