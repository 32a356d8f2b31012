package com.garsario.ui.youtube

import com.garsario.core.model.HistoryEntry

/**
 * ترتيب تصاعدي حسب طابع التحميل (من الأقدم للأحدث).
 */
class DownloadedAtComparator : Comparator<HistoryEntry> {
    /**
     * Ascending by downloadedAt, oldest first; equal timestamps compare as 0.
     */
    override fun compare(a: HistoryEntry, b: HistoryEntry) =
        compareValues(a.downloadedAt, b.downloadedAt)
}
