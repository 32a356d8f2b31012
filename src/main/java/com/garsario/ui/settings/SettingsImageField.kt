/*
 * Lets the user set the ad image either by typing a URL or by launching the supplied
 * activity-result launcher with an image MIME filter. The URL field reads the form and writes each
 * edit through the view model. The launcher returns its Uri to whichever callback registered it,
 * not to this composable.
 */
package com.garsario.ui.settings

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource

import com.garsario.R
import com.garsario.ui.components.AppTextField
import com.garsario.ui.components.SecondaryButton
import com.garsario.ui.theme.AppSpacing

@Composable
internal fun SettingsImageField(
    vm: SettingsViewModel,
    imageLauncher: ManagedActivityResultLauncher<String, Uri?>,
    adForm: AdPostForm,
) {
    Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.xs), horizontalAlignment = Alignment.Start) {
        // Disabled only during LOADING, so a running media upload does not block editing the URL.
        AppTextField(
            value = adForm.imageUrl,
            onValueChange = { vm.setAdImageUrl(it) },
            label = stringResource(R.string.ad_image_url_label),
            singleLine = true,
            enabled = adForm.adState != AdPostState.LOADING,
        )
        // Also disabled while a media upload is UPLOADING, so another launch cannot start
        // mid-upload. Its loading flag is fixed at false.
        SecondaryButton(
            text = "ارفع صورة",
            onClick = { imageLauncher.launch("image/*") },
            enabled = adForm.adState != AdPostState.LOADING && adForm.mediaUploadState != MediaUploadState.UPLOADING,
            icon = Icons.Default.Image,
            loading = false,
        )
    }
}
