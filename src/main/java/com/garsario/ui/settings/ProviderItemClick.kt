/*
 * Selects the clicked provider in the view model, passing only provider.name.
 */
package com.garsario.ui.settings

import com.garsario.core.ai.AiProvider

fun onProviderItemClick(model: SettingsViewModel, provider: AiProvider) {
    model.setProvider(provider.name)
}
