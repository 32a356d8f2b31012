package com.garsario.data.history

import com.garsario.core.FileLog

// Returns the paths whose rows were actually updated; exports the public JSON when any were.
internal suspend fun updateLinks(
    updates: Map<String, LinkUpdate>,
    store: DownloadHistoryStore,
): Set<String> {
    if (updates.isEmpty()) return emptySet()
    val actuallyUpdated = runCatching {
        // Insertion order follows the map's iteration order, so the returned set keeps the
        // caller's order.
        val actuallyUpdated = LinkedHashMap<String, LinkUpdate>()
        updates.forEach { (filePath, update) ->
            val rowsUpdated = store.dao.updateLink(
                filePath,
                update.videoId,
                update.ytUrl,
                update.playlistIndex,
                update.playlistUrl,
                update.manuallyLinked,
            )
            // A path with no matching row yields zero and is left out; e.g. 3 updates with 1
            // missing path returns 2 paths.
            if (rowsUpdated > 0) {
                actuallyUpdated[filePath] = update
            }
        }
        val success = actuallyUpdated.keys
        FileLog.i(
            "History",
            "تم تحديث ${success.size} من ${updates.size} رابط يوتيوب" +
                if (success.size < updates.size) " — بعض المسارات لم تعد موجودة" else "",
        )
        success
    }.getOrElse { error ->
        FileLog.e("History", "خطأ في تحديث الروابط: ${error.message}")
        emptySet()
    }
    // The JSON is exported only when at least one row changed. This runs outside runCatching, so
    // export errors reach the caller.
    if (actuallyUpdated.isNotEmpty()) {
        store.exportPublicJson()
    }
    return actuallyUpdated
}
