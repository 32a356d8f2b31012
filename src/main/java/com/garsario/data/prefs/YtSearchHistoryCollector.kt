/*
 * Turns each emitted Preferences snapshot into the stored search-history list. A value that is not
 * Preferences fails the cast.
 */
package com.garsario.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class YtSearchHistoryCollector<T>(
    private val downstream: FlowCollector<List<String>>,
    private val store: SettingsStore
) : FlowCollector<T> {
    /**
     * For example, "cats\n  \ndogs" yields ["cats", "dogs"], and an absent key gives an empty
     * list. Kept entries are not trimmed.
     */
    override suspend fun emit(value: T) {
        // History is stored as newline-separated entries; blank entries are dropped.
        downstream.emit(((value as Preferences)[store.ytSearchHistoryKey])?.split('\n')?.filter { it.isNotBlank() } ?: emptyList())
    }
}
