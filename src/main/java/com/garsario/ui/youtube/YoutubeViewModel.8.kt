/*
 * Holds the YouTube download screen's state and forwards cancel, retry and dismiss actions to the
 * repository and the persisted settings. It also renames files inside a group folder. The API URL
 * and the speed limit are collected eagerly into StateFlows, so a retry can read their latest
 * values synchronously. Each rename runs on the IO dispatcher and passes the changed path to the
 * history store, so history entries follow the file.
 */
package com.garsario.ui.youtube

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.WorkInfo
import com.garsario.AppGraph
import com.garsario.GarsaRioApp
import com.garsario.core.FileLog
import com.garsario.core.model.DownloadRecord
import com.garsario.data.history.DownloadHistoryStore
import com.garsario.data.repo.YoutubeRepository
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class YoutubeViewModel(application: Application) : AndroidViewModel(application) {

    private val graph: AppGraph = (application as GarsaRioApp).graph
    private val repo: YoutubeRepository = graph.youtubeRepository
    private val historyStore: DownloadHistoryStore = graph.downloadHistoryStore

    private val _state = MutableStateFlow(YoutubeUiState())
    val state: StateFlow<YoutubeUiState> = _state.asStateFlow()

    /**
     * Eager sharing starts collecting at once, so .value holds the latest setting. Until settings
     * emit, the initial value is returned.
     */
    private val apiUrlFlow: StateFlow<String> = graph.settings.apiBaseUrl
        .stateIn(viewModelScope, SharingStarted.Eagerly, "")

    private val downloadSpeedKbps: StateFlow<Int> = graph.settings.downloadSpeedLimitKbps
        .stateIn(viewModelScope, SharingStarted.Eagerly, 0)

    /** UUIDs of records whose retry is currently running; guards against double retries. */
    private val inFlightUuids = mutableSetOf<String>()

    // ── Bulk actions ──────────────────────────────────────────────────────────

    /** Cancel every running or queued download and clear all persisted records — nothing is left to finish or resume. */
    fun cancelAllDownloads() {
        viewModelScope.launch {
            // first() takes a single snapshot of the work list. Only running or enqueued work is
            // cancelled; finished work is left alone before every persisted record is removed.
            repo.downloadsFlow().first()
                .filter { it.state == WorkInfo.State.RUNNING || it.state == WorkInfo.State.ENQUEUED }
                .forEach { repo.cancelDownload(it.id) }
            graph.settings.downloadRecords.first()
                .forEach { graph.settings.removeDownloadRecord(it.uuid) }
        }
    }

    // ── Per-item retry / dismiss ──────────────────────────────────────────────

    fun retryDownload(record: DownloadRecord) {
        // add returns false when the uuid is already present, so a second retry of the same record
        // is ignored while the first one runs.
        if (!inFlightUuids.add(record.uuid)) return
        viewModelScope.launch {
            try {
                // The URL and speed limit are read once, when the coroutine starts, so later
                // settings changes do not affect this retry.
                repo.retryDownload(record, apiUrlFlow.value.trim(), downloadSpeedKbps.value)
            } finally {
                // Because this runs in finally, a failed or cancelled retry still frees the uuid.
                inFlightUuids.remove(record.uuid)
            }
        }
    }

    fun dismissFailed(record: DownloadRecord) {
        // Only the persisted record is removed. No work is cancelled here.
        viewModelScope.launch { graph.settings.removeDownloadRecord(record.uuid) }
    }

    // ── Utilities ─────────────────────────────────────────────────────────────

    fun retry() = _state.update { it.copy(phase = YoutubePhase.INPUT, error = null) }

    /** Sort every file in the group's folder by name and prefix each sequentially: 001_, 002_, … */
    fun renumberGroup(groupName: String) {
        viewModelScope.launch(Dispatchers.IO) {
            val dir = groupDir(groupName) ?: return@launch
            // The sort uses full names, including existing prefixes, so an already numbered folder
            // keeps its order. A null listing ends the job silently.
            val files = dir.listFiles()?.filter { it.isFile }?.sortedBy { it.name } ?: return@launch
            var renamed = 0
            files.forEachIndexed { i, file ->
                val base = file.name.replace(Regex("""^\d{3}_"""), "")
                val newName = "%03d_".format(i + 1) + base
                val newFile = File(file.parent, newName)
                // Files that already have the right name are skipped. When renameTo returns false,
                // the file is neither counted nor updated in history.
                if (file.name != newName && file.renameTo(newFile)) {
                    renamed++
                    historyStore.updateFilePath(file.absolutePath, newName, newFile.absolutePath)
                }
            }
            FileLog.i("Renumber", "رُقِّمت $renamed ملف في \"$groupName\"")
        }
    }

    /** Remove the NNN_ prefix added by renumberGroup and restore original filenames. */
    fun revertGroupNumbering(groupName: String) {
        viewModelScope.launch(Dispatchers.IO) {
            val dir = groupDir(groupName) ?: return@launch
            var reverted = 0
            dir.listFiles()?.filter { it.isFile }?.forEach { file ->
                val newName = file.name.replace(Regex("""^\d{3}_"""), "")
                val newFile = File(file.parent, newName)
                if (newName != file.name && file.renameTo(newFile)) {
                    reverted++
                    historyStore.updateFilePath(file.absolutePath, newName, newFile.absolutePath)
                }
            }
            FileLog.i("Renumber", "أُلغي الترقيم من $reverted ملف في \"$groupName\"")
        }
    }

}
