/*
 * Turns a Preferences flow into string sets; each collect runs the source anew, sharing nothing
 * between collectors except store.
 */
package com.garsario.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ReportedAdIdsRawFlow(
    private val source: Flow<Preferences>,
    private val store: SettingsStore,
) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        // Every collection wraps the downstream in its own ReportedAdIdsRawCollector.
        source.collect(ReportedAdIdsRawCollector(collector, store))
    }
}
