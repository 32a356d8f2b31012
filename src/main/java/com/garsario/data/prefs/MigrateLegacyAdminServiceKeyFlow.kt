package com.garsario.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow of the legacy admin service key stored in the preferences
 * (null when absent).
 */
class MigrateLegacyAdminServiceKeyFlow(
    private val upstream: Flow<Preferences>,
    private val store: SettingsStore,
) : Flow<String?> {
    /**
     * Emits per upstream snapshot without deduplication; snapshots taken after the key's removal
     * emit null.
     */
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(MigrateLegacyAdminServiceKeyCollector(collector, store))
    }
}
