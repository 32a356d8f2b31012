/*
 * Turns a stream of Preferences snapshots into theme strings; each collect call subscribes to
 * upstream through a new AppThemeFlowCollector that does the mapping.
 */
package com.garsario.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AppThemeFlow(
    private val upstream: Flow<Preferences>,
    private val store: SettingsStore,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(AppThemeFlowCollector(collector, store))
    }
}
