/*
 * Reads the value under adDoneCountKey from each emitted Preferences snapshot and emits 0 when it
 * is absent. A value that is not Preferences fails the cast.
 */
package com.garsario.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class AdDoneCountCollector<T>(
    private val downstream: FlowCollector<Int>,
    private val store: SettingsStore
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        downstream.emit(((value as Preferences)[store.adDoneCountKey]) ?: 0)
    }
}
