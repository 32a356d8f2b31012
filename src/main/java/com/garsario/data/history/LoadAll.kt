package com.garsario.data.history

import com.garsario.core.model.HistoryEntry

/**
 * Returns every stored row mapped to a model, in the order the query returns them.
 */
internal suspend fun DownloadHistoryStore.loadAll(): List<HistoryEntry> =
    dao.loadAll().map { it.toModel() }
