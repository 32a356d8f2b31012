/*
 * Renders the ad title as a single-line field whose edits go back through the view model.
 */
package com.garsario.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.garsario.R
import com.garsario.ui.components.AppTextField

@Composable
internal fun SettingsTitleField(vm: SettingsViewModel, adForm: AdPostForm) {
    // Editable in every post state except LOADING.
    AppTextField(
        value = adForm.title,
        onValueChange = { vm.setAdTitle(it) },
        label = stringResource(R.string.ad_title_label),
        singleLine = true,
        enabled = adForm.adState != AdPostState.LOADING,
    )
}
