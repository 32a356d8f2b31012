/*
 * Exposes the stored download speed as a Flow of Int; each collect call routes upstream snapshots
 * through a fresh DownloadSpeedFlowCollector.
 */
package com.garsario.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DownloadSpeedFlow(
    private val upstream: Flow<Preferences>,
    private val store: SettingsStore,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(DownloadSpeedFlowCollector(collector, store))
    }
}
