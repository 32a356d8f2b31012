/*
 * Reads the value under youtubeApiUrlKey from each emitted Preferences snapshot and falls back to
 * a fixed default when it is absent. A value that is not Preferences fails the cast.
 */
package com.garsario.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class YoutubeApiUrlCollector<T>(
    private val downstream: FlowCollector<String>,
    private val store: SettingsStore
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        downstream.emit(((value as Preferences)[store.youtubeApiUrlKey]) ?: "https://media-api.example")
    }
}
