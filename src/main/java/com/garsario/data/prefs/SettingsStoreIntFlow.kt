package com.garsario.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps each upstream emission to an Int for [store]. */
class SettingsStoreIntFlow(
    private val upstream: Flow<Preferences>,
    private val store: SettingsStore
) : Flow<Int> {
    /**
     * Every collect starts a fresh upstream collection, so each emission reaches collector only
     * after passing through SettingsStoreIntCollector.
     */
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(SettingsStoreIntCollector(collector, store))
    }
}
