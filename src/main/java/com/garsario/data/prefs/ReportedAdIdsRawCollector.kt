package com.garsario.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** Emits the set stored under store.reportedAdIdsKey, empty when unset. */
class ReportedAdIdsRawCollector(
    private val downstream: FlowCollector<Set<String>>,
    private val store: SettingsStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[store.reportedAdIdsKey] ?: emptySet())
    }
}
