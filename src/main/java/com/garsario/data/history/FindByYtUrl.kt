package com.garsario.data.history

import com.garsario.core.model.HistoryEntry

/**
 * Matches any row whose URL contains the id, so several rows may qualify.
 */
internal suspend fun DownloadHistoryStore.findByYtUrl(videoId: String): HistoryEntry? =
    dao.findByYtUrlContaining(videoId)?.toModel()
