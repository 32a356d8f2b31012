/*
 * Lists history entries in a named folder whose files still exist, and logs and drops those whose
 * files are gone.
 */
package com.garsario.ui.youtube

import com.garsario.core.FileLog
import com.garsario.core.model.HistoryEntry
import com.garsario.core.storage.StorageAccess
import java.io.File

internal suspend fun YoutubeViewModel.localFilesFor(folderName: String): List<HistoryEntry> =
    historyStore.loadAll().filter { entry ->
        entry.subFolder.trim().equals(folderName, ignoreCase = true) &&
        (if (entry.localPath.startsWith("content://"))
            StorageAccess.realFile(entry.localPath) != null
        else
            File(entry.localPath).exists()).also { if (!it) FileLog.i("FolderMatch", "ملف مفقود من الديسك — مُستبعَد: ${entry.filename}") }
    }
