/*
 * Takes the string set stored under store.reportedAdIdsKey from each Preferences value and
 * forwards it, one emission per upstream value.
 */
package com.garsario.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ReportedAdIdsCollector(
    private val downstream: FlowCollector<Set<String>>,
    private val store: SettingsStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key yields an empty set, so downstream never receives null.
        downstream.emit(value[store.reportedAdIdsKey] ?: emptySet())
    }
}
