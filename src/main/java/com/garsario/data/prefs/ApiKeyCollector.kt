/*
 * Reads the string stored under store.apiKeyKey from each Preferences value and emits it
 * downstream, in upstream order.
 */
package com.garsario.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ApiKeyCollector(private val downstream: FlowCollector<String>, private val store: SettingsStore) :
    FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing entry becomes an empty string, so downstream always receives a non-null
        // String.
        downstream.emit(value[store.apiKeyKey] ?: "")
    }
}
