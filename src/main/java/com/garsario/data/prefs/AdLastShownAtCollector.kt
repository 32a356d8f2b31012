/*
 * Reads the millisecond value under adLastShownAtMsKey from each emitted Preferences snapshot and
 * emits 0L when it is absent. A value that is not Preferences fails the cast.
 */
package com.garsario.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class AdLastShownAtCollector<T>(
    private val downstream: FlowCollector<Long>,
    private val store: SettingsStore
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        downstream.emit(((value as Preferences)[store.adLastShownAtMsKey]) ?: 0L)
    }
}
