/*
 * Collects the video IDs of history entries in a folder whose files still exist, for both content
 * URIs and plain paths.
 */
package com.garsario.ui.youtube

import com.garsario.core.storage.StorageAccess
import java.io.File

internal suspend fun YoutubeViewModel.onDiskIds(subFolder: String): Set<String> =
    historyStore.loadAll()
        .filter { it.subFolder.trim().equals(subFolder.trim(), ignoreCase = true) && it.videoId.isNotBlank() }
        .filter { e ->
            if (e.localPath.isBlank()) return@filter false
            if (e.localPath.startsWith("content://")) StorageAccess.realFile(e.localPath) != null
            else File(e.localPath).exists()
        }
        .map { it.videoId }.toSet()
