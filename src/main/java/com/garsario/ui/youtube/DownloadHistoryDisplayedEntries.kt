/*
 * Builds the History tab's visible list from the current entries, filter toggles, folder choice
 * and sort option. A non-blank query scores each entry and drops those scoring zero; a blank query
 * gives every entry the same score. Each filter toggle then narrows the list, except that turning
 * on both audio and video, or both linked and unlinked, removes that restriction. The query score
 * decides the order when a query is present; otherwise the sort option does.
 */
package com.garsario.ui.youtube

import androidx.compose.runtime.MutableState
import com.garsario.core.model.HistoryEntry
import com.garsario.core.naming.TextSimilarity

/**
 * Filtered and sorted History-tab list. With a non-blank `debouncedQuery`, hits are
 * sorted by relevance score; otherwise the user-chosen sort option applies.
 */
internal fun displayedEntries(
    debouncedQuery: MutableState<String>,
    entries: androidx.compose.runtime.State<List<HistoryEntry>>,
    filterAudio: MutableState<Boolean>,
    filterVideo: MutableState<Boolean>,
    filterScanned: MutableState<Boolean>,
    filterLinked: MutableState<Boolean>,
    filterUnlinked: MutableState<Boolean>,
    filterFavorite: MutableState<Boolean>,
    selectedFolder: MutableState<String?>,
    sortOption: MutableState<LibrarySort>,
): List<HistoryEntry> {
    val baseFiltered = if (debouncedQuery.value.isBlank()) {
        // A constant score keeps the pairs in the same shape as the query branch, so the later
        // steps work for both.
        entries.value.map { it to 1.0 }
    } else {
        // A folder match is scaled down, so a subFolder score of 0.8 becomes 0.72 and loses to a
        // title score of 0.75.
        entries.value.mapNotNull { entry ->
            val score = maxOf(
                TextSimilarity.searchScore(debouncedQuery.value, entry.title),
                TextSimilarity.searchScore(debouncedQuery.value, entry.filename),
                TextSimilarity.searchScore(debouncedQuery.value, entry.subFolder) * 0.9,
            )
            // Entries that match on nothing are dropped here, before any filter runs.
            if (score > 0.0) entry to score else null
        }
    }
    return baseFiltered
        .filter { (entry, _) ->
            (!filterAudio.value || filterVideo.value || entry.isAudio) &&
                (!filterVideo.value || filterAudio.value || !entry.isAudio) &&
                (!filterScanned.value || entry.source == "scan") &&
                // An entry counts as linked when it has a video id or a YouTube URL.
                (
                    !filterLinked.value || filterUnlinked.value ||
                        entry.videoId.isNotBlank() || entry.ytUrl.isNotBlank()
                    ) &&
                (
                    !filterUnlinked.value || filterLinked.value ||
                        (entry.videoId.isBlank() && entry.ytUrl.isBlank())
                    ) &&
                (!filterFavorite.value || entry.isFavorite) &&
                (selectedFolder.value == null || entry.subFolder == selectedFolder.value)
        }
        .let { filtered ->
            if (debouncedQuery.value.isNotBlank()) {
                // The sort is stable, so entries with equal scores keep their incoming order.
                filtered.sortedByDescending { it.second }.map { it.first }
            } else {
                when (sortOption.value) {
                    // NEWEST keeps the entries' incoming order, and OLDEST reverses it.
                    LibrarySort.NEWEST -> filtered.map { it.first }
                    LibrarySort.OLDEST -> filtered.map { it.first }.reversed()
                    LibrarySort.LARGEST -> filtered.map { it.first }.sortedByDescending { it.sizeBytes }
                    else -> filtered.map { it.first }.sortedBy { it.title.lowercase() }
                }
            }
        }
}
