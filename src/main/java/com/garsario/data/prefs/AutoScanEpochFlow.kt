/*
 * Publishes the stored auto-scan epoch as a Long for each Preferences snapshot, collecting source
 * again on every collect.
 */
package com.garsario.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AutoScanEpochFlow(private val source: Flow<Preferences>, private val store: SettingsStore) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        // Reading the key and applying its default happen in AutoScanEpochCollector.
        source.collect(AutoScanEpochCollector(collector, store))
    }
}
