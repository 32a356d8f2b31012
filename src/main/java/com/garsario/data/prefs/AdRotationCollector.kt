/*
 * Reads the ad rotation setting from each preferences snapshot and passes the value on to the
 * downstream collector.
 */
package com.garsario.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AdRotationCollector(
    private val downstream: FlowCollector<Int>,
    private val store: SettingsStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val raw: Int? = value[store.adRotationKey]
        // A missing entry is emitted as 0.
        val result: Int = raw ?: 0
        downstream.emit(result)
    }
}
