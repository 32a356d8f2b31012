/*
 * Forwards the string set under store.extraScanFoldersKey for every snapshot, emitting an empty
 * set rather than null when nothing is stored.
 */
package com.garsario.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ExtraScanFoldersFlowCollector(
    private val downstream: FlowCollector<Set<String>>,
    private val store: SettingsStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[store.extraScanFoldersKey] ?: emptySet())
    }
}
