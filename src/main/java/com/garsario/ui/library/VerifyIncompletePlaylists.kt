package com.garsario.ui.library

import android.app.Application
import com.garsario.core.model.IncompletePlaylist
import com.garsario.data.repo.checkPlaylistMissing
import kotlinx.coroutines.flow.update

/**
 * Run the missing-items check for each candidate, one after another.
 * Skips entries already verified or currently being verified.
 */
private suspend fun LibraryIssuesViewModel.verifyIncompletePlaylists(candidates: List<IncompletePlaylist>) {
    for (inc in candidates) {
        val key = keyOf(inc)
        // Skipping keys already verified or in flight keeps the same playlist from being checked
        // twice, even when candidates holds duplicates.
        if (_verifiedMissing.value.containsKey(key) || key in _verifying.value) continue
        // Marking the key as verifying before the check lets observers show progress while it
        // runs.
        _verifying.update { it + key }
        val context = getApplication<Application>()
        val subFolder = inc.subFolder
        val url = resolvedUrlFor(inc)
        val outcome = checkPlaylistMissing(
            context,
            graph,
            subFolder,
            url,
            inc.entries
        )
        // The outcome is stored before the key leaves the verifying set, so the key is always in
        // one set or the other.
        _verifiedMissing.update { it + (key to outcome) }
        _verifying.update { it - key }
        // Persist after each candidate rather than once at the end.
        saveVerifyCache()
    }
}
