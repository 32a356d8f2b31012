package com.garsario.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** Emits the ad operation count stored under store.adOpCountKey, 0 when unset. */
class SettingsStoreIntCollector(
    private val downstream: FlowCollector<Int>,
    private val store: SettingsStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[store.adOpCountKey] ?: 0)
    }
}
