/*
 * Forwards the Int stored under store.downloadSpeedKbpsKey for every snapshot, or 0 when that key
 * is absent, so downstream never receives null.
 */
package com.garsario.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class DownloadSpeedFlowCollector(
    private val downstream: FlowCollector<Int>,
    private val store: SettingsStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[store.downloadSpeedKbpsKey] ?: 0)
    }
}
