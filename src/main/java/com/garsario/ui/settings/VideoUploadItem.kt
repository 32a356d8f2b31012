package com.garsario.ui.settings

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Movie
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import com.garsario.ui.components.AppTextField
import com.garsario.ui.components.SecondaryButton
import com.garsario.ui.theme.AppSpacing

@Composable
internal fun LazyItemScope.VideoUploadItem(
    state: State<AdPostForm>,
    model: SettingsViewModel,
    launcher: ManagedActivityResultLauncher<String, Uri?>,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(AppSpacing.xs),
        horizontalAlignment = Alignment.Start,
    ) {
        // Editing is blocked while adState is LOADING, but stays open during a media upload.
        AppTextField(
            value = state.value.videoUrl,
            onValueChange = model::setAdVideoUrl,
            label = "رابط الفيديو (أو رابط يوتيوب)",
            enabled = state.value.adState != AdPostState.LOADING,
            isLtr = true,
        )
        // The button is enabled only when neither the ad post (LOADING) nor a media upload
        // (UPLOADING) is in progress. Either state alone disables it.
        SecondaryButton(
            text = "ارفع فيديو",
            onClick = { launcher.launch("video/*") },
            enabled = state.value.adState != AdPostState.LOADING &&
                state.value.mediaUploadState != MediaUploadState.UPLOADING,
            icon = Icons.Filled.Movie,
            isLoading = false,
        )
    }
}
