/*
 * Mirrors the first WorkInfo of each emission into the view model's scanning flag and, once the
 * work has succeeded, into a status message.
 */
package com.garsario.ui.youtube

import androidx.work.WorkInfo
import kotlinx.coroutines.flow.FlowCollector

class WorkInfoCollector(
    private val viewModel: DownloadHistoryViewModel,
) : FlowCollector<List<WorkInfo>> {
    override suspend fun emit(infos: List<WorkInfo>) {
        // With an empty list, info is null, so scanning becomes false and no message is set.
        val info = infos.firstOrNull()
        viewModel._scanning.value = info?.state == WorkInfo.State.RUNNING ||
            info?.state == WorkInfo.State.ENQUEUED
        if (info?.state == WorkInfo.State.SUCCEEDED) {
            // A missing "added_count" output reads as 0, which gives the no-new-files message.
            val count = info.outputData.getInt("added_count", 0)
            viewModel._statusMessage.value = if (count > 0)
                "✓ أُضيف $count ملف للمكتبة" else "لا يوجد ملفات جديدة"
        }
    }
}
