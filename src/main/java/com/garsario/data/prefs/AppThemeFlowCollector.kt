/*
 * Emits the string stored under store.appThemeKey for every snapshot, or "system" when the key is
 * unset, even when it has not changed since the last snapshot.
 */
package com.garsario.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AppThemeFlowCollector(
    private val downstream: FlowCollector<String>,
    private val store: SettingsStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[store.appThemeKey] ?: "system")
    }
}
