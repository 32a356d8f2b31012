/*
 * Manually links one history entry to a chosen video by writing the id, watch URL and manual flag
 * under the entry's local path.
 */
package com.garsario.ui.youtube

import com.garsario.core.model.HistoryEntry
import com.garsario.data.history.LinkUpdate

/** يربط السجل يدوياً بالفيديو المختار عبر localPath ويحدّث رسالة الحالة. */
internal suspend fun DownloadHistoryViewModel.applyManualRelink(
    candidate: DownloadHistoryViewModel.VideoCandidate,
    entry: HistoryEntry,
) {
    val videoUrl = "https://www.youtube.com/watch?v=${candidate.videoId}"
    val updated = historyStore.updateLinks(mapOf(entry.localPath to LinkUpdate(
        videoId = candidate.videoId,
        ytUrl = videoUrl,
        manuallyLinked = true,
    )))
    // An empty result means no stored entry matched that path, and the relink candidates are
    // cleared in either case.
    _statusMessage.value =
        if (updated.isNotEmpty())
            "✓ رُبط يدوياً: ${entry.title.take(30)}"
        else
            "تعذّر تطبيق الرابط — أعد الفتح وحاول مرة أخرى"
    _relinkResults.value = emptyList()
}
