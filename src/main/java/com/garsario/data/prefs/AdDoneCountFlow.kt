/*
 * Each collect starts a new collection of the upstream preferences flow, turning every snapshot
 * into one Int. Nothing filters duplicates, so unrelated preference changes repeat the count.
 */
package com.garsario.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AdDoneCountFlow(
    private val upstream: Flow<Preferences>,
    private val store: SettingsStore
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(AdDoneCountCollector(collector, store))
    }
}
