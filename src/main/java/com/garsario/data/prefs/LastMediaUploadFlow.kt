package com.garsario.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow of the stored "last media upload" value (null when never set).
 */
class LastMediaUploadFlow(
    private val upstream: Flow<Preferences>,
    private val store: SettingsStore,
) : Flow<String?> {
    /**
     * Emits once per upstream snapshot, so changes to unrelated keys repeat the same value.
     */
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(LastMediaUploadCollector(collector, store))
    }
}
