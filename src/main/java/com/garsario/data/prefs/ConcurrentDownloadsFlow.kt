/*
 * Exposes the concurrent downloads setting as a Flow of Int; collecting it collects upstream with
 * a ConcurrentDownloadsFlowCollector wrapping the caller's collector.
 */
package com.garsario.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ConcurrentDownloadsFlow(
    private val upstream: Flow<Preferences>,
    private val store: SettingsStore,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(ConcurrentDownloadsFlowCollector(collector, store))
    }
}
