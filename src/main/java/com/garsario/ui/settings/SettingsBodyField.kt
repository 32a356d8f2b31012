/*
 * Renders the ad body as a multi-line field that writes each edit back through the view model.
 */
package com.garsario.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.garsario.R
import com.garsario.ui.components.AppTextField

@Composable
internal fun SettingsBodyField(vm: SettingsViewModel, adForm: AdPostForm) {
    // Locks only while the post state is LOADING, and shows at least three lines.
    AppTextField(
        value = adForm.body,
        onValueChange = { vm.setAdBody(it) },
        label = stringResource(R.string.ad_body_label),
        singleLine = false,
        minLines = 3,
        enabled = adForm.adState != AdPostState.LOADING,
    )
}
