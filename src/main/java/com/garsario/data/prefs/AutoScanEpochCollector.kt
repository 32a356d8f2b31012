/*
 * Reads the Long stored under store.autoScanEpochKey from each Preferences value and forwards it
 * downstream, one value per snapshot.
 */
package com.garsario.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AutoScanEpochCollector(
    private val downstream: FlowCollector<Long>,
    private val store: SettingsStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An absent key gives 0L, so a read before any write emits 0.
        downstream.emit(value[store.autoScanEpochKey] ?: 0L)
    }
}
