/*
 * Builds the per-folder download list by merging WorkManager work, stored records and completed
 * files. Work is tied to a folder through the record whose uuid equals the work id. Work with no
 * matching record falls into the empty-named folder. Empty groups are dropped, and the rest are
 * sorted by name with the empty-named folder last.
 */
package com.garsario.ui.youtube

import androidx.work.WorkInfo
import com.garsario.core.model.CompletedItem
import com.garsario.core.model.DownloadRecord

internal fun downloadGroups(
    workInfos: List<WorkInfo>,
    records: List<DownloadRecord>,
    completedByFolder: Map<String, List<CompletedItem>>,
): List<DownloadGroup> {
    val recordsByUuid = records.associateBy { it.uuid }

    // Union of all keys from every data source
    val allFolders = mutableSetOf<String>()
    // Work in any state adds its folder here, even though only running or enqueued work is listed
    // later.
    workInfos.forEach { wi -> allFolders.add(recordsByUuid[wi.id.toString()]?.subFolder ?: "") }
    // Only paused, failed and pending records add folders. Records with any other status never
    // appear in a group.
    records.filter { it.status in setOf("paused", "failed", "pending") }
        .forEach { allFolders.add(it.subFolder) }
    allFolders.addAll(completedByFolder.keys)

    return allFolders.map { folder ->
        val activeWork = workInfos
            .filter { wi ->
                (wi.state == WorkInfo.State.RUNNING || wi.state == WorkInfo.State.ENQUEUED) &&
                    (recordsByUuid[wi.id.toString()]?.subFolder ?: "") == folder
            }
            .sortedBy { it.progress.getString("title") ?: "" }
        val completed = (completedByFolder[folder] ?: emptyList()).sortedBy { it.fileName }
        val paused = records.filter { it.status == "paused" && it.subFolder == folder }.sortedBy { it.title }
        val failed = records.filter { it.status == "failed" && it.subFolder == folder }.sortedBy { it.title }
        val pending = records.filter { it.status == "pending" && it.subFolder == folder }.sortedBy { it.title }
        
        DownloadGroup(folder, activeWork, completed, paused, failed, pending)
    }.filter {
        it.activeItems.isNotEmpty() || it.completedItems.isNotEmpty() ||
            it.pausedItems.isNotEmpty() || it.failedItems.isNotEmpty() || it.pendingItems.isNotEmpty()
    }.sortedWith(compareBy({ it.name.isEmpty() }, { it.name }))
}
