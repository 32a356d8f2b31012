/*
 * Enqueues missing playlist items, skipping videos already completed in subFolder. When subFolder
 * is null, nothing is skipped.
 */
package com.garsario.ui.youtube

import com.garsario.core.model.PlaylistItem

internal suspend fun YoutubeViewModel.downloadMissing(
    subFolder: String?,
    missing: List<PlaylistItem>,
    isAudio: Boolean,
    qualityCode: String?,
) {
    val completedIds = if (subFolder != null) graph.settings.completedItemsFor(subFolder) else emptySet()
    enqueueBatch(missing.filter { it.videoId !in completedIds }, isAudio, qualityCode = qualityCode, subFolder = subFolder)
}
