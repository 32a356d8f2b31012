/*
 * Passes the legacy admin service key from each preferences snapshot on to the downstream
 * collector.
 */
package com.garsario.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class MigrateLegacyAdminServiceKeyCollector(
    private val downstream: FlowCollector<String?>,
    private val store: SettingsStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Stays null when the key is absent, so downstream can tell that nothing is stored.
        val v: String? = value[store.legacyAdminServiceKeyKey]
        downstream.emit(v)
    }
}
