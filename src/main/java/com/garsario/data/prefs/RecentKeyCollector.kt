/*
 * Emits the list of recent entries for each preferences snapshot.
 */
package com.garsario.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class RecentKeyCollector(
    private val downstream: FlowCollector<List<String>>,
    private val store: SettingsStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val raw: String? = value[store.recentKey]
        // Splits on newlines and then drops blank pieces, so "a\n\nb\n" becomes [a, b]. If no
        // value is stored, the result is an empty list.
        val list: List<String> = raw?.split('\n')?.filter { it.isNotBlank() } ?: emptyList()
        downstream.emit(list)
    }
}
