package com.garsario.ui.library

import com.garsario.core.model.HistoryEntry
import java.io.File
import kotlin.Result

/**
 * Deletes a downloaded file and its history entry.
 */
internal suspend fun LibraryIssuesViewModel.deleteEntryFile(entry: HistoryEntry): Result<Unit> {
    // A failed or missing file delete is ignored; only the history removal decides the result.
    runCatching { File(entry.localPath).delete() }
    return store.deleteEntry(entry.localPath)
}
