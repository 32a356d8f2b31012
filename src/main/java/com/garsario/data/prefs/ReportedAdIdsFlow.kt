/*
 * Maps each Preferences snapshot from source to a set of reported ad ids; collection is cold and
 * restarts source every time.
 */
package com.garsario.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ReportedAdIdsFlow(private val source: Flow<Preferences>, private val store: SettingsStore) :
    Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        // The mapping for each value happens in a new ReportedAdIdsCollector per collect call.
        source.collect(ReportedAdIdsCollector(collector, store))
    }
}
