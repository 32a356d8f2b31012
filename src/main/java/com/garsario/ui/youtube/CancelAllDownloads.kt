package com.garsario.ui.youtube

import androidx.work.WorkInfo

/** حذف سجلات التحميل الخاصة بكل المهام النشطة */
suspend fun cancelAllDownloads(active: List<WorkInfo>, model: YoutubeBrowseViewModel) {
    // Only the stored records are removed, keyed by each WorkInfo id; nothing here stops the work
    // itself.
    active.forEach { wi ->
        model.graph.settings.removeDownloadRecord(wi.id.toString())
    }
}
