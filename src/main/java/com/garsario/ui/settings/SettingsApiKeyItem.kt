/*
 * Shows a masked text field bound to the API key state. Each edit goes to the view model, and the
 * field shows the new text only once that state changes.
 */
package com.garsario.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import com.garsario.R
import com.garsario.ui.components.AppTextField

internal class SettingsApiKeyItem(private val vm: SettingsViewModel, private val apiKey: State<String>) {
    @Composable
    fun LazyItemScope.ToApiKey() {
        AppTextField(
            value = apiKey.value, onValueChange = vm::setApiKey,
            label = stringResource(R.string.api_key),
            placeholder = stringResource(R.string.api_key_hint),
            isPassword = true
        )
    }
}
