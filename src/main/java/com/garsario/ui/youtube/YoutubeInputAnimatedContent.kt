/*
 * Lays out the YouTube input settings as a spaced column of sections for bitrate, playback speed
 * and, for audio downloads only, silence removal. Each section shows a title and a summary read
 * from state, and its body receives the same state and view model.
 */
package com.garsario.ui.youtube

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garsario.core.model.DownloadType

@Composable
internal fun AnimatedVisibilityScope.YoutubeInputAnimatedContent(
    state: YoutubeUiState,
    vm: YoutubeViewModel
) {
    Column(verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.Start) {
        Spacer(Modifier.height(4.dp))

        // A bitrate of 0 shows the disabled label instead of a number, while 128 shows "128 kbps".
        SettingSection("ضغط", if (state.bitrateKbps == 0) "معطّل" else "${state.bitrateKbps} kbps") {
            BitrateSettingContent(state, vm)
        }

        HorizontalDivider()

        SettingSection("سرعة التشغيل", state.speed.hint) {
            SpeedSettingContent(state, vm)
        }

        // Silence removal only applies to audio downloads
        if (state.downloadType == DownloadType.AUDIO) {
            // The divider sits inside the check, so video downloads end on the speed section
            // without a trailing divider.
            HorizontalDivider()
            SettingSection("إزالة الصمت", state.silenceMode.hint) {
                SilenceSettingContent(state, vm)
            }
        }
    }
}
