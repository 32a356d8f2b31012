/*
 * Emits the string under store.providerKey for each snapshot, falling back to "LOCAL" when that
 * key is missing.
 */
package com.garsario.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ProviderFlowCollector(
    private val downstream: FlowCollector<String>,
    private val store: SettingsStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[store.providerKey] ?: "LOCAL")
    }
}
