/*
 * Checks a playlist for missing items and reuses the outcome stored under key unless forceRefresh
 * is set. The outcome is then stored, key leaves the checking set, and the missing-items sheet is
 * updated only while it shows this playlist.
 */
package com.garsario.ui.library

import android.app.Application
import com.garsario.core.model.IncompletePlaylist
import com.garsario.data.repo.checkPlaylistMissing
import kotlinx.coroutines.flow.update

internal suspend fun LibraryIssuesViewModel.runMissingCheckAction(
    forceRefresh: Boolean,
    key: String,
    folder: String,
    playlist: IncompletePlaylist,
) {
    val app = getApplication<Application>()

    val entries = playlist.entries
    // عند forceRefresh تُتجاهل النتيجة المحفوظة ويُعاد الفحص.
    val outcome = if (forceRefresh) {
        checkPlaylistMissing(app, graph, folder, playlist.ytPlaylistUrl, entries, useCache = false)
    } else {
        // A stored outcome for key skips the check entirely.
        _verifiedMissing.value[key]
            ?: checkPlaylistMissing(app, graph, folder, playlist.ytPlaylistUrl, entries)
    }

    _verifiedMissing.update { it + (key to outcome) }
    _checkingMissing.update { it - key }

    if (sheetPlaylist != playlist) return
    // An error outcome keeps the sheet's previous fetchedAtMs.
    _missingItemsSheet.update { cur ->
        if (outcome.error != null) cur?.copy(checking = false, outcome = outcome)
        else cur?.copy(checking = false, outcome = outcome, fetchedAtMs = outcome.fetchedAtMs)
    }
}
