/*
 * Reads the value under adFrequencyMultiplierKey from each emitted Preferences snapshot and emits
 * 1 when it is absent. A value that is not Preferences fails the cast.
 */
package com.garsario.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class AdFrequencyMultiplierCollector<T>(
    private val downstream: FlowCollector<Int>,
    private val store: SettingsStore
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        downstream.emit(((value as Preferences)[store.adFrequencyMultiplierKey]) ?: 1)
    }
}
