/*
 * Exposes the provider setting as a Flow of String; collecting it subscribes upstream through a
 * new ProviderFlowCollector wrapping the downstream collector.
 */
package com.garsario.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ProviderFlow(
    private val upstream: Flow<Preferences>,
    private val store: SettingsStore,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(ProviderFlowCollector(collector, store))
    }
}
