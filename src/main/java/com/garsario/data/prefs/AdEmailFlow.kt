/*
 * Each collect starts a new collection of the upstream preferences flow, turning every snapshot
 * into one String. Nothing filters duplicates, so unrelated preference changes repeat the value.
 */
package com.garsario.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AdEmailFlow(
    private val upstream: Flow<Preferences>,
    private val store: SettingsStore
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(AdEmailCollector(collector, store))
    }
}
