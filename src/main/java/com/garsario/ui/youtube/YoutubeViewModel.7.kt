/*
 * Pauses, resumes or deletes a named group of downloads, where a group is the records sharing a
 * subFolder. Each action launches a coroutine in viewModelScope and reads one snapshot of the
 * stored records. Pause and delete also read one snapshot of the work list, and match each work
 * item to a record when its id string equals the record uuid. Both graph and repo are lateinit, so
 * they must be assigned before any method runs or access throws.
 */
package com.garsario.ui.youtube

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.WorkInfo
import com.garsario.AppGraph
import com.garsario.data.repo.YoutubeRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class YoutubeViewModel(application: Application) : AndroidViewModel(application) {
    internal lateinit var graph: AppGraph
    internal lateinit var repo: YoutubeRepository

    fun pauseGroup(groupName: String) {
        viewModelScope.launch {
            val records = graph.settings.downloadRecords.first()
            // Keying by uuid lets each work item find its record through work.id.toString(); if
            // two records share a uuid, the later one wins.
            val recordsMap = records.associateBy { it.uuid }
            val activeWorks = repo.downloadsFlow().first()

            // 1. Pause running/enqueued workers belonging to the group
            val groupWorks = activeWorks.filter { work ->
                val rec = recordsMap[work.id.toString()]
                // Work with no matching record gets an empty folder, so it joins the group only
                // when groupName is empty.
                val recFolder = rec?.subFolder ?: ""
                (work.state == WorkInfo.State.RUNNING || work.state == WorkInfo.State.ENQUEUED) &&
                        recFolder == groupName
            }
            groupWorks.forEach { work ->
                val rec = recordsMap[work.id.toString()]
                // Work without a record is still cancelled, but no paused status is saved for it.
                if (rec != null) {
                    graph.settings.saveDownloadRecord(rec.copy(status = "paused"))
                }
                repo.cancelDownload(work.id)
            }

            // 2. Mark all pending records in the group as "paused"
            records.filter { it.status == "pending" && it.subFolder == groupName }.forEach { rec ->
                graph.settings.saveDownloadRecord(rec.copy(status = "paused"))
            }
        }
    }

    fun resumeGroup(groupName: String) {
        viewModelScope.launch {
            // Only the stored status changes here; no work is enqueued by this method.
            val records = graph.settings.downloadRecords.first()
            // Change status of all paused records in group back to "pending"
            records.filter { it.status == "paused" && it.subFolder == groupName }.forEach { rec ->
                graph.settings.saveDownloadRecord(rec.copy(status = "pending"))
            }
        }
    }

    fun deleteGroup(groupName: String) {
        viewModelScope.launch {
            val records = graph.settings.downloadRecords.first()
            val recordsMap = records.associateBy { it.uuid }
            val activeWorks = repo.downloadsFlow().first()

            // 1. Cancel all running/enqueued workers in group
            val groupWorks = activeWorks.filter { work ->
                val rec = recordsMap[work.id.toString()]
                val recFolder = rec?.subFolder ?: ""
                (work.state == WorkInfo.State.RUNNING || work.state == WorkInfo.State.ENQUEUED) &&
                        recFolder == groupName
            }
            groupWorks.forEach { work ->
                repo.cancelDownload(work.id)
            }

            // 2. Clear all download records for this group (both active & completed)
            records.filter { it.subFolder == groupName }.forEach { rec ->
                graph.settings.removeDownloadRecord(rec.uuid)
            }

            // 3. Clear completed items from settings
            graph.settings.clearCompletedItems(groupName)
        }
    }
}
