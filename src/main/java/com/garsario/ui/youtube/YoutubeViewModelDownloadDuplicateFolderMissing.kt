/*
 * Turns playlist items that are missing from an existing folder into pending download records,
 * saves them through settings, then clears every duplicate-folder field in the view state. This
 * function only saves the records as pending and does not start any download work itself.
 */
package com.garsario.ui.youtube

import com.garsario.core.model.DownloadRecord
import com.garsario.data.repo.MissingItem
import kotlinx.coroutines.flow.update
import java.util.UUID

internal suspend fun YoutubeViewModel.downloadDuplicateFolderMissing(
    missing: List<MissingItem>,
    isAudio: Boolean,
    folderName: String,
) {
    // Each item gets a fresh random UUID and a watch URL built from its videoId. Its quality is
    // "audio128" when isAudio is true and "720p" otherwise, and it keeps its playlist index.
    val pendingRecords = missing.map { mi ->
        DownloadRecord(
            uuid = UUID.randomUUID().toString(),
            title = mi.item.title,
            url = "https://www.youtube.com/watch?v=${mi.item.videoId}",
            qualityCode = if (isAudio) "audio128" else "720p",
            isAudio = isAudio,
            128,
            1.0f,
            "disabled",
            subFolder = folderName,
            0,
            status = "pending",
            playlistIndex = mi.playlistIndex,
            displayTitle = mi.item.title,
        )
    }
    // The records are saved as a whole list before the prompt state is cleared.
    graph.settings.saveDownloadRecords(pendingRecords)
    // Close the duplicate-folder prompt once the missing items are queued.
    _state.update {
        it.copy(
            duplicateFolderPrompt = null,
            duplicateFolderMissing = null,
            isCheckingDuplicateFolder = false,
            duplicateFolderName = null,
        )
    }
}
