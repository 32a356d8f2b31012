package com.garsario.ui.jobs

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.WorkInfo
import com.garsario.AppGraph
import com.garsario.GarsaRioApp
import com.garsario.core.model.DownloadRecord
import com.garsario.data.db.JobEntity
import java.util.Collections
import java.util.UUID
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Exposes everything the All Jobs screen shows:
 *   • [allJobs]             – jobs from the job repository
 *   • [backgroundTasks]     – currently-running background tasks
 *   • [downloads]           – WorkManager download entries
 *   • [pausedDownloads]     – downloads paused by the user
 *   • [failedDownloads]     – downloads that ended with an error
 *   • [pendingDownloads]    – downloads waiting to start
 *   • [downloadRecords]     – all stored download records
 */
class AllJobsViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * The cast assumes the process Application is GarsaRioApp; any other Application class fails
     * here with a ClassCastException.
     */
    private val graph   = (app as GarsaRioApp).graph
    private val jobs    = (app as GarsaRioApp).jobs
    private val repo    = graph.youtubeRepo

    // ── Jobs and background tasks ────────────────────────────────────────────
    /** All jobs from the job repository. */
    val allJobs: StateFlow<List<JobEntity>> = jobs
        .observeJobs()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** Currently-executing background tasks. */
    val backgroundTasks: StateFlow<List<AppGraph.BackgroundTask>> = graph.backgroundTasks

    // ── YouTube downloads ────────────────────────────────────────────────────
    /** WorkManager download work infos. */
    val downloads: StateFlow<List<WorkInfo>> = repo
        .downloadsFlow()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** Downloads paused by the user. */
    val pausedDownloads: StateFlow<List<DownloadRecord>> = repo
        .downloadRecordsFlow()
        .map { it.filter { r -> r.status == "paused" } }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** Downloads that ended with an error. */
    val failedDownloads: StateFlow<List<DownloadRecord>> = repo
        .downloadRecordsFlow()
        .map { it.filter { r -> r.status == "failed" } }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** Downloads waiting to start. */
    val pendingDownloads: StateFlow<List<DownloadRecord>> = repo
        .downloadRecordsFlow()
        .map { it.filter { r -> r.status == "pending" } }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())


    /** All stored download records. */
    val downloadRecords: StateFlow<List<DownloadRecord>> = repo
        .downloadRecordsFlow()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // ── Actions — Background tasks ───────────────────────────────────────────
    fun cancelBackground(notifId: Int) = graph.cancelBackground(notifId)

    /** Cancel a job. */
    fun cancelJob(jobId: Long) = viewModelScope.launch { jobs.cancelJob(jobId) }

    /** Pause a running job. */
    fun pauseJob(jobId: Long) = viewModelScope.launch { jobs.pauseJob(jobId) }

    /** Resume a paused job. */
    fun resumeJob(jobId: Long) = viewModelScope.launch { jobs.resumeJob(jobId) }

    /** Delete a job. */
    fun deleteJob(jobId: Long) = viewModelScope.launch { jobs.deleteJob(jobId) }

    /** Re-run only the failed items of a job. */
    fun retryFailed(jobId: Long) = viewModelScope.launch { jobs.retryFailedItems(jobId) }

    /** Re-submit the entire job. */
    fun rerunJob(jobId: Long) = viewModelScope.launch { jobs.rerunJob(jobId) }

    // ── Actions — Downloads ──────────────────────────────────────────────────
    fun pauseDownload(workId: UUID) {
        // Runs in viewModelScope, so the whole pause sequence is abandoned if the ViewModel is
        // cleared partway through.
        viewModelScope.launch {
            // The record is looked up by the work id's string form because records store uuid as a
            // String; if none matches, the worker is still cancelled below, just with no paused
            // entry saved.
            val record = graph.settings.downloadRecords.first()
                .firstOrNull { it.uuid == workId.toString() }
            if (record != null) {
                graph.settings.saveDownloadRecord(record.copy(status = "paused"))
            }
            // Cancelling comes after the status write so the record already reads "paused" when
            // the worker stops, and it doesn't look like an ordinary cancel.
            repo.cancelDownload(workId)   // stops the worker
        }
    }

    fun resumeDownload(record: DownloadRecord) {
        viewModelScope.launch {
            // Resuming returns a fresh work id, so the record is re-saved under that uuid with
            // status "active"; later pause or cancel calls must pass the new id.
            val newUuid = repo.resumeDownload(record)
            graph.settings.saveDownloadRecord(
                record.copy(status = "active", uuid = newUuid.toString())
            )
        }
    }

    fun cancelDownload(workId: UUID) {
        // The worker is stopped first and only then is its record removed, so the list never drops
        // an entry whose download is still running.
        viewModelScope.launch {
            repo.cancelDownload(workId)
            graph.settings.removeDownloadRecord(workId.toString())
        }
    }

    /**
     * Dismissing only deletes the stored record and never touches WorkManager, so it is meant for
     * entries whose worker is no longer running.
     */
    fun dismissPaused(record: DownloadRecord) {
        viewModelScope.launch {
            graph.settings.removeDownloadRecord(record.uuid)
        }
    }
    fun dismissPending(record: DownloadRecord) {
        viewModelScope.launch { graph.settings.removeDownloadRecord(record.uuid) }
    }

    fun dismissFailed(record: DownloadRecord) {
        viewModelScope.launch {
            graph.settings.removeDownloadRecord(record.uuid)
        }
    }

    fun retryDownload(record: DownloadRecord) {
        // A second tap on the same record returns here while the first retry's coroutine is still
        // running, so only one retry per uuid is ever queued; the finally block frees the uuid
        // even if reading settings or the retry throws.
        if (!inFlightUuids.add(record.uuid)) return   // already retrying — ignore
        viewModelScope.launch {
            try {
                val apiUrl  = graph.settings.youtubeApiUrl.first().trim()
                val limitKb = graph.settings.downloadSpeedKbps.first()
                repo.retryDownload(record, apiUrl, limitKb)
            } finally {
                inFlightUuids.remove(record.uuid)
            }
        }
    }

    /** UUIDs of downloads whose retry is in progress — prevents duplicate retries. */
    private val inFlightUuids = Collections.synchronizedSet(mutableSetOf<String>())
}
