/*
 * Shows a bottom sheet where the user describes a problem, may record a voice note through
 * ReportViewModel and may attach a picked image, then sends everything with vm.submit. The
 * description and screenshot bytes are remembered locally in the sheet. Recording state, elapsed
 * seconds and the sending flag come from the view model's flows. The send button stays disabled
 * while sending, while recording or while the description is blank, and the sheet closes only
 * after a send that reports success.
 */
package com.garsario.ui.report

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garsario.R
import com.garsario.ui.components.AppTextField

/** The bug-report sheet: what went wrong, an optional voice note and screenshot, and the send button. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReportBottomSheet(onDismiss: () -> Unit) {
    val vm: ReportViewModel = viewModel()
    val context = LocalContext.current
    val appContext = context.applicationContext
    // isRecording and recordingSeconds stay State objects rather than values read with by, because
    // they are passed whole to the helpers and the disposal effect, and isRecording.value is read
    // for the button.
    val isRecording = vm.isRecording.collectAsState()
    val recordingSeconds = vm.recordingSeconds.collectAsState()
    val sending by vm.sending.collectAsState()
    val description = remember { mutableStateOf("") }
    val screenshotBytes = remember { mutableStateOf<ByteArray?>(null) }
    // Recording starts only from this callback and only when permission is granted; a denial does
    // nothing and shows no message.
    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) vm.startRecording(appContext)
    }
    // The whole picked file is read into memory. A cancelled pick (null uri) keeps the previous
    // screenshot, while a read failure or a null stream sets it back to null.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) screenshotBytes.value = runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
    }
    // Keyed on vm, so the cleanup built by stopIfRecording is not rebuilt on recomposition and
    // runs when the sheet leaves composition.
    DisposableEffect(vm) { stopIfRecording(vm, isRecording) }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.padding(16.dp)) {
            Text(stringResource(R.string.report_sheet_title), style = MaterialTheme.typography.titleMedium)
            AppTextField(description.value, { description.value = it }, label = stringResource(R.string.report_sheet_description), minLines = 3)
            // The result of this first call is itself invoked with ().
            ReportBottomSheetContent(vm, appContext, micPermission, isRecording, recordingSeconds)()
            ReportBottomSheetContent(imagePicker, screenshotBytes)
            // A failed send leaves the sheet open with its description and screenshot for another
            // try, because onDismiss runs only when ok is true.
            Button(
                onClick = {
                    vm.submit(description.value, screenshotBytes.value) { ok ->
                        Toast.makeText(context, context.getString(if (ok) R.string.report_sheet_sent else R.string.report_sheet_failed), Toast.LENGTH_SHORT).show()
                        if (ok) onDismiss()
                    }
                },
                enabled = !sending && description.value.isNotBlank() && !isRecording.value,
                modifier = Modifier.fillMaxWidth(),
            ) { ReportBottomSheetButtonLabel(sending) }
        }
    }
}
