package com.garsario.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow of the recent entries, stored newline-separated; blank entries are
 * dropped and a missing value yields an empty list.
 */
class RecentKeyFlow(
    private val upstream: Flow<Preferences>,
    private val store: SettingsStore,
) : Flow<List<String>> {
    /**
     * Emits a fresh list per upstream snapshot, including repeats when unrelated keys change.
     */
    override suspend fun collect(collector: FlowCollector<List<String>>) {
        upstream.collect(RecentKeyCollector(collector, store))
    }
}
