/*
 * Shows a screen where the user pastes a Facebook link and asks the view model to download it as
 * video or audio. The url, submitting and toast states drive the screen. A button tap sets
 * submitting, then calls vm.download with the url and a flag that is false for video and true for
 * audio. The callback clears submitting and sets toast from the result.
 */
package com.garsario.ui.facebook

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garsario.ui.components.AppTextField
import com.garsario.ui.components.AppTopBar
import com.garsario.ui.components.PrimaryButton

/**
 * With prefillUrl empty, the field starts blank and both buttons stay disabled until non-blank
 * text is entered.
 */
@Composable
fun FacebookDownloadScreen(
    prefillUrl: String = "",
    onBack: () -> Unit,
    vm: FacebookDownloadViewModel = viewModel()
) {
    // Keyed on prefillUrl, so a new prefillUrl from the caller resets the field and drops any text
    // the user typed.
    var url by remember(prefillUrl) { mutableStateOf(prefillUrl) }
    // Both buttons share this flag. While it is true, both are disabled and both show loading.
    // Only the download callback clears it.
    var submitting by remember { mutableStateOf(false) }
    // Null hides the message line. Once set, it stays until the next result replaces it. It is not
    // keyed on prefillUrl, so it survives a field reset.
    var toast by remember { mutableStateOf<String?>(null) }

    Scaffold(topBar = { AppTopBar(title = "تنزيل من فيسبوك", onBack = onBack) }) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Text(
                "الصق رابط فيديو فيسبوك — لا تتوفر معاينة بعنوان/صورة مثل يوتيوب، " +
                    "فقط اختر صوت أو فيديو وابدأ التنزيل مباشرة.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )

            // Each edit updates url. Recomposition then re-runs the buttons' isNotBlank check, so
            // whitespace alone such as "  " keeps them disabled.
            AppTextField(
                value = url,
                onValueChange = { url = it },
                label = "رابط فيسبوك",
                placeholder = "https://www.facebook.com/…",
                singleLine = true
            )

            // toast is a delegated local, so the compiler cannot smart-cast it after the null
            // check, hence the !! below.
            if (toast != null) {
                Text(toast!!, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }

            // Each button has weight(1f), so the two split the row width equally after the 12.dp
            // gap.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Passes false for video. The url goes to vm.download exactly as typed, untrimmed.
                PrimaryButton(
                    "تنزيل فيديو",
                    { submitting = true; vm.download(url, false) { ok -> submitting = false; toast = if (ok) "بدأ التنزيل" else "أدخل رابطاً صحيحاً" } },
                    modifier = Modifier.weight(1f),
                    enabled = url.isNotBlank() && !submitting,
                    loading = submitting,
                    icon = Icons.Default.Videocam
                )
                // Passes true for audio and shares the same callback.
                PrimaryButton(
                    "تنزيل صوت",
                    { submitting = true; vm.download(url, true) { ok -> submitting = false; toast = if (ok) "بدأ التنزيل" else "أدخل رابطاً صحيحاً" } },
                    modifier = Modifier.weight(1f),
                    enabled = url.isNotBlank() && !submitting,
                    loading = submitting,
                    icon = Icons.Default.MusicNote
                )
            }
        }
    }
}
