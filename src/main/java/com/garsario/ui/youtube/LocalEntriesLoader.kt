/*
 * Returns all stored history entries by delegating to the view model's history store.
 */
package com.garsario.ui.youtube

import com.garsario.core.model.HistoryEntry

/** يحمّل سجلّ التنزيل المحلي. */
internal class LocalEntriesLoader(private val model: YoutubeViewModel) {
    suspend fun load(): List<HistoryEntry> = model.historyStore.loadAll()
}
