/*
 * Exposes the ad rotation setting as a flow of ints. Every collect call subscribes to the
 * preferences flow through an AdRotationCollector.
 */
package com.garsario.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AdRotationFlow(
    private val upstream: Flow<Preferences>,
    private val store: SettingsStore,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(AdRotationCollector(collector, store))
    }
}
