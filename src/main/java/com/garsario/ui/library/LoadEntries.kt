/*
 * Loads history entries through the store's loadAll call.
 */
package com.garsario.ui.library

import com.garsario.core.model.HistoryEntry

internal suspend fun LibraryIssuesViewModel.loadEntries(): List<HistoryEntry> = store.loadAll()
