/*
 * Each collect starts a new collection of the upstream preferences flow, turning every snapshot
 * into one Long. Nothing filters duplicates, so unrelated preference changes repeat the timestamp.
 */
package com.garsario.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AdLastShownAtFlow(
    private val upstream: Flow<Preferences>,
    private val store: SettingsStore
) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        upstream.collect(AdLastShownAtCollector(collector, store))
    }
}
