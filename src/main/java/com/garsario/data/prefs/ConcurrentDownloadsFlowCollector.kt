/*
 * Reads store.concurrentDownloadsKey from each snapshot and passes it on, substituting 2 when
 * unset; every upstream snapshot yields exactly one emission.
 */
package com.garsario.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ConcurrentDownloadsFlowCollector(
    private val downstream: FlowCollector<Int>,
    private val store: SettingsStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[store.concurrentDownloadsKey] ?: 2)
    }
}
