/*
 * Exposes one job's record, items and log lines as flows for a log screen, and passes user actions
 * on that job to the application's jobs object. Each action runs in viewModelScope, so it is
 * cancelled when the view model is cleared, and results come back through callbacks.
 */
package com.garsario.ui.log

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garsario.GarsaRioApp
import com.garsario.data.db.JobEntity
import com.garsario.data.db.JobItemEntity
import com.garsario.data.db.LogLineEntity
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

class LogViewModel(app: Application) : AndroidViewModel(app) {
    private val jobs = (app as GarsaRioApp).jobs

    fun job(jobId: Long): Flow<JobEntity?> = jobs.observeJob(jobId)
    fun items(jobId: Long): Flow<List<JobItemEntity>> = jobs.observeItems(jobId)
    fun logs(jobId: Long): Flow<List<LogLineEntity>> = jobs.observeLogs(jobId)

    /**
     * Returns null when there is no job, no stored folder, or parsing throws.
     */
    fun folderUri(job: JobEntity?): Uri? = job?.outputFolderUri?.let { runCatching { Uri.parse(it) }.getOrNull() }

    /**
     * The callback runs on the main thread with the count that deleteFailedFiles returns.
     */
    fun deleteFailed(jobId: Long, onResult: (Int) -> Unit) = viewModelScope.launch {
        onResult(jobs.deleteFailedFiles(jobId))
    }

    fun deleteOne(uri: String, onResult: (Boolean) -> Unit) = viewModelScope.launch {
        onResult(jobs.deleteOne(uri))
    }

    fun cancelJob(jobId: Long) = viewModelScope.launch { jobs.cancelJob(jobId) }
    fun deleteJob(jobId: Long) = viewModelScope.launch { jobs.deleteJob(jobId) }
    fun pauseJob(jobId: Long) = viewModelScope.launch { jobs.pauseJob(jobId) }
    fun resumeJob(jobId: Long) = viewModelScope.launch { jobs.resumeJob(jobId) }

    fun undoRename(jobId: Long, onResult: (Int) -> Unit) = viewModelScope.launch {
        onResult(jobs.undoRename(jobId))
    }
}
