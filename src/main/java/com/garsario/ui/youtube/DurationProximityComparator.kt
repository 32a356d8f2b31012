package com.garsario.ui.youtube

import com.garsario.core.model.HistoryEntry

import java.util.Comparator

// Orders candidates by how close their duration is to the entry's; unknown durations go last.
class DurationProximityComparator<T>(private val entry: HistoryEntry) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Casts unchecked, so any element that is not a VideoCandidate throws ClassCastException;
        // a duration of zero or less counts as unknown and sorts last.
        val aDelta = (a as DownloadHistoryViewModel.VideoCandidate).durationSeconds
            .takeIf { it > 0 }
            ?.let { kotlin.math.abs(it - entry.durationSeconds) }
            ?: Long.MAX_VALUE
        val bDelta = (b as DownloadHistoryViewModel.VideoCandidate).durationSeconds
            .takeIf { it > 0 }
            ?.let { kotlin.math.abs(it - entry.durationSeconds) }
            ?: Long.MAX_VALUE
        // Example: entry 300s, candidates 290s and 320s give deltas 10 and 20, so 290s sorts
        // first.
        return compareValues(aDelta, bDelta)
    }
}
