/*
 * Publishes a string-to-string map as a Flow; each collect call subscribes upstream with a
 * FolderPlaylistUrlsFlowCollector that decodes the stored JSON for every snapshot.
 */
package com.garsario.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FolderPlaylistUrlsFlow(
    private val upstream: Flow<Preferences>,
    private val store: SettingsStore,
) : Flow<Map<String, String>> {
    override suspend fun collect(collector: FlowCollector<Map<String, String>>) {
        upstream.collect(FolderPlaylistUrlsFlowCollector(collector, store))
    }
}
