/*
 * Forwards a clicked provider to the view model as its name string.
 */
package com.garsario.ui.settings

import com.garsario.core.ai.AiProvider

fun onProviderClick(model: SettingsViewModel, provider: AiProvider) {
    model.setProvider(provider.name)
}
