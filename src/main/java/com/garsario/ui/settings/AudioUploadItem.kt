package com.garsario.ui.settings

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AudioFile
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import com.garsario.ui.components.AppTextField
import com.garsario.ui.components.SecondaryButton
import com.garsario.ui.theme.AppSpacing

@Composable
internal fun LazyItemScope.AudioUploadItem(
    state: State<AdPostForm>,
    model: SettingsViewModel,
    launcher: ManagedActivityResultLauncher<String, Uri?>,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(AppSpacing.xs),
        horizontalAlignment = Alignment.Start,
    ) {
        // Reading state.value during composition makes this item recompose whenever the form
        // changes, so the field follows audioUrl and adState.
        AppTextField(
            value = state.value.audioUrl,
            onValueChange = model::setAdAudioUrl,
            label = "رابط الصوت (أو رابط يوتيوب)",
            enabled = state.value.adState != AdPostState.LOADING,
            isLtr = true,
        )
        // The button is enabled only when adState is not LOADING and mediaUploadState is not
        // UPLOADING, so no second pick starts mid-upload. isLoading stays false, so the button
        // never shows its own progress indicator.
        SecondaryButton(
            text = "ارفع صوت",
            onClick = { launcher.launch("audio/*") },
            enabled = state.value.adState != AdPostState.LOADING &&
                state.value.mediaUploadState != MediaUploadState.UPLOADING,
            icon = Icons.Filled.AudioFile,
            isLoading = false,
        )
    }
}
