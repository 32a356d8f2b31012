/*
 * Points an existing history entry at the video in a duplicate alert, then clears the alert and
 * posts a success or failure message.
 */
package com.garsario.ui.youtube

import com.garsario.core.model.HistoryEntry
import com.garsario.data.history.LinkUpdate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.update

internal suspend fun YoutubeViewModel.linkExistingEntryToThis(alert: DuplicateAlert, entry: HistoryEntry) {
    val freshUrl = "https://www.youtube.com/watch?v=${alert.videoId}"
    val updatedPaths = withContext(Dispatchers.IO) {
        // An empty result means no entry at that path was updated, and the failure message is
        // shown.
        historyStore.updateLinks(mapOf(entry.localPath to LinkUpdate(alert.videoId, freshUrl)))
    }
    _state.update {
        it.copy(duplicateAlert = null, linkMessage = if (updatedPaths.isNotEmpty()) {
            "✓ تم ربط الملف بهذا الفيديو"
        } else {
            "تعذّر الربط — الملف لم يعد في مكانه"
        })
    }
}
