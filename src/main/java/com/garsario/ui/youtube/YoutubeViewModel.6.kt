/*
 * Keeps the YouTube screen's UI state in a state flow and turns UI actions into coroutine work.
 * For a duplicate alert, checkDuplicateFolderMissing fills duplicateFolderCheck, which
 * downloadDuplicateFolderMissing needs, so the check must run first. Pause, resume and dismiss act
 * on saved download records through the settings store, and cancellation goes through the
 * repository.
 */
package com.garsario.ui.youtube

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.Operation
import com.garsario.AppGraph
import com.garsario.core.model.DownloadRecord
import com.garsario.data.repo.checkPlaylistMissing
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class YoutubeViewModel(application: Application) : AndroidViewModel(application) {
    private val graph = AppGraph.get(application)
    private val repo = graph.youtube

    /**
     * All changes go through update with copy, so fields set by other calls are kept.
     */
    private val _state = MutableStateFlow(YoutubeUiState())

    fun checkDuplicateFolderMissing() {
        val entry = _state.value.duplicateAlert?.existingEntry ?: return
        val folderName = entry.subFolder
        // Without a subfolder there is nothing to compare, so no loading flag is set.
        if (folderName.isNullOrBlank()) return
        // Clearing the old result keeps downloadDuplicateFolderMissing from using a stale outcome
        // while this check runs.
        _state.update { it.copy(isCheckingDuplicateFolder = true, duplicateFolderCheck = null) }
        viewModelScope.launch {
            // loadLocalEntries 在 IO 线程，filter 后在主线程调 checkPlaylistMissing
            val entries = withContext(Dispatchers.IO) {
                loadLocalEntries()
            }.filter { it.subFolder == folderName }
            val outcome = checkPlaylistMissing(
                getApplication(), graph, folderName, "", entries
            )
            _state.update { it.copy(duplicateFolderCheck = outcome, isCheckingDuplicateFolder = false) }
        }
    }

    fun downloadDuplicateFolderMissing() {
        val entry = _state.value.duplicateAlert?.existingEntry ?: return
        // Nothing happens until a check has finished, and a null or empty missing list also means
        // nothing to download.
        val check = _state.value.duplicateFolderCheck ?: return
        val items = check.missingItems ?: return
        if (items.isEmpty()) return
        val folderName = entry.subFolder
        val isAudio = entry.isAudio
        viewModelScope.launch {
            downloadMissingItems(items, isAudio, folderName)
        }
    }

    fun pauseDownload(workId: UUID) {
        viewModelScope.launch {
            // 先把记录标记为 paused，再取消对应的下载任务
            val rec = graph.settings.downloadRecords.first().find { it.uuid == workId.toString() }
            if (rec != null) {
                graph.settings.saveDownloadRecord(rec.copy(status = "paused"))
            }
            repo.cancelDownload(workId)
        }
    }

    fun resumeDownload(record: DownloadRecord) {
        viewModelScope.launch {
            resumeRecord(record)
        }
    }

    fun dismissPaused(record: DownloadRecord) {
        viewModelScope.launch {
            graph.settings.removeDownloadRecord(record.uuid)
        }
    }

    /**
     * Same removal as dismissPaused; the record's status is not checked.
     */
    fun dismissPending(record: DownloadRecord) {
        viewModelScope.launch {
            graph.settings.removeDownloadRecord(record.uuid)
        }
    }

    /**
     * Unlike pauseDownload, this leaves the saved record as it is and returns the WorkManager
     * Operation.
     */
    fun cancelDownload(workId: UUID): Operation = repo.cancelDownload(workId)
}
