/*
 * Writes the given install id into a mutable preferences object, replacing any value already
 * stored under that key.
 */
package com.garsario.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Stores the install id under [SettingsStore.installIdKey].
 */
internal class InstallIdWriter(
    private val store: SettingsStore,
    private val id: String,
) {
    fun write(target: MutablePreferences) {
        target[store.installIdKey] = id
    }
}
