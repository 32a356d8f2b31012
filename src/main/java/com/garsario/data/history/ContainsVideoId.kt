package com.garsario.data.history

/**
 * True when at least one stored row has this video id.
 */
internal suspend fun DownloadHistoryStore.containsVideoId(videoId: String): Boolean =
    dao.countByVideoId(videoId) > 0
