/*
 * Keeps only history entries whose file still exists, checking content URIs through the storage
 * layer and plain paths on the file system.
 */
package com.garsario.ui.youtube

import com.garsario.core.model.HistoryEntry
import com.garsario.core.storage.StorageAccess
import java.io.File

internal fun onDiskGroupEntries(groupEntries: List<HistoryEntry>): List<HistoryEntry> {
    return groupEntries.filter { e ->
        when {
            e.localPath.isBlank() -> false
            e.localPath.startsWith("content://") ->
                StorageAccess.realFile(e.localPath) != null
            else -> File(e.localPath).exists()
        }
    }
}
