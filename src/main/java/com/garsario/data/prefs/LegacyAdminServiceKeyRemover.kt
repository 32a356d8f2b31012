package com.garsario.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Removes the legacy admin service key entry from the preferences.
 */
internal class LegacyAdminServiceKeyRemover(private val store: SettingsStore) {
    /**
     * Removing an absent key leaves the preferences unchanged, so repeating is fine.
     */
    fun remove(target: MutablePreferences) {
        target.remove(store.legacyAdminServiceKeyKey)
    }
}
