/*
 * Queues the user's selected items from an analyze result, minus those already completed for the
 * folder.
 */
package com.garsario.ui.youtube

import com.garsario.core.model.YoutubeAnalyzeResponse

internal suspend fun YoutubeViewModel.downloadSelected(
    subFolder: String?, result: YoutubeAnalyzeResponse,
    isAudio: Boolean, qualityCode: String, state: YoutubeUiState,
) {
    // With no subfolder nothing counts as completed, so every selected item is queued.
    val completed = subFolder?.let { graph.settings.completedItemsFor(it) } ?: emptySet()
    val items = result.items.filter { state.selectedItems.contains(it.videoId) && !completed.contains(it.videoId) }
    enqueueBatch(items, isAudio, qualityCode, subFolder)
}
