/*
 * Passes the stored last media upload string from each preferences snapshot on to the downstream
 * collector.
 */
package com.garsario.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class LastMediaUploadCollector(
    private val downstream: FlowCollector<String?>,
    private val store: SettingsStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Stays null when the key was never set, because no default is substituted.
        val v: String? = value[store.lastMediaUploadKey]
        downstream.emit(v)
    }
}
