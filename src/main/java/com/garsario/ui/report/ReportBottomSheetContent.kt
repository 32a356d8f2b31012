/*
 * Renders the two optional attachment sections of the report bottom sheet: a voice note and a
 * screenshot. The class keeps the view model, an application context, a microphone-permission
 * launcher and two observed states, and its invoke picks one of three layouts from vm.audioBase64
 * and isRecording. Its buttons send start, stop and clear actions to the view model. The top-level
 * function reads and writes a shared MutableState of screenshot bytes, either previewing the image
 * with a remove button or offering a picker to attach one.
 */
package com.garsario.ui.report

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat

/**
 * Recording section (optional voice note) of the report bottom sheet.
 */
class ReportBottomSheetContent(
    private val vm: ReportViewModel,
    private val appContext: Context,
    private val micPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val isRecording: State<Boolean>,
    private val recordingSeconds: State<Int>,
) {
    /**
     * The operator lets callers render the section as contentInstance(); reading isRecording.value
     * and recordingSeconds.value during composition makes this row recompose when those states
     * change.
     */
    @Composable
    operator fun invoke() {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("تسجيل صوتي (اختياري)", style = MaterialTheme.typography.labelMedium)
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Order matters: the finished case also requires not recording, so if audioBase64
                // is set while a new recording runs, the second branch is shown instead.
                when {
                    vm.audioBase64 != null && !isRecording.value -> {
                        Icon(Icons.Default.Mic, null, Modifier.size(20.dp), tint = MaterialTheme.colorScheme.primary)
                        // The length shown is the live recordingSeconds counter, not a value
                        // stored with the audio, so it shows whatever the state holds after
                        // stopping.
                        Text(
                            "تم التسجيل (${recordingSeconds.value}ث)",
                            Modifier.weight(1f),
                            style = MaterialTheme.typography.bodyMedium
                        )
                        // Removal is left to vm.clearAudio; once audioBase64 is null and no
                        // recording is running, the else branch shows the start button again.
                        IconButton(
                            onClick = { vm.clearAudio() },
                            modifier = Modifier.size(36.dp)
                        ) { Icon(Icons.Default.Close, "حذف التسجيل", Modifier.size(18.dp)) }
                    }
                    isRecording.value -> {
                        // A small dot in the error colour marks that a recording is in progress.
                        Box(
                            Modifier
                                .size(8.dp)
                                .background(MaterialTheme.colorScheme.error, MaterialTheme.shapes.extraSmall)
                        )
                        // The 60-second figure is fixed text in the label; nothing in this
                        // composable stops recording at that point.
                        Text(
                            "جارٍ التسجيل… ${recordingSeconds.value}ث / 60ث",
                            Modifier.weight(1f),
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.error
                        )
                        FilledTonalButton(
                            onClick = { vm.stopRecording() }
                        ) { Text("إيقاف") }
                    }
                    else -> {
                        // Permission is checked at click time. If it is missing, this click only
                        // launches the request and does not call startRecording, so recording
                        // begins on a later tap once permission is granted.
                        FilledTonalButton(
                            onClick = {
                                val hasPerm = ContextCompat.checkSelfPermission(
                                    appContext,
                                    Manifest.permission.RECORD_AUDIO
                                ) == PackageManager.PERMISSION_GRANTED
                                if (hasPerm) vm.startRecording(appContext)
                                else micPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                            }
                        ) {
                            Icon(Icons.Default.Mic, null, Modifier.size(16.dp))
                            Spacer(Modifier.width(6.dp))
                            Text("بدء التسجيل")
                        }
                    }
                }
            }
        }
    }
}

/**
 * The screenshot section is driven only by screenshotBytes: null shows the attach button, and any
 * array shows a preview and a remove button.
 */
@Composable
fun ReportBottomSheetContent(imagePicker: ManagedActivityResultLauncher<String, Uri?>, screenshotBytes: MutableState<ByteArray?>) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("لقطة شاشة (اختياري)", style = MaterialTheme.typography.labelMedium)
        // Reading the value once into a local lets the null check smart-cast it and keeps one
        // array for the whole pass.
        val bytes = screenshotBytes.value
        if (bytes != null) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Keyed on the array instance, so decoding reruns only when a different array is
                // set; decodeByteArray returns null for data it cannot decode.
                val bmp = remember(bytes) { BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }
                // With undecodable bytes no preview appears, but the remove button still lets the
                // user clear them.
                if (bmp != null) Image(bmp.asImageBitmap(), null, Modifier.size(72.dp).clip(MaterialTheme.shapes.small))
                // The weighted spacer pushes the remove button to the row's far end.
                Spacer(Modifier.weight(1f))
                // Setting null switches this section back to the attach button on the next
                // recomposition.
                IconButton(onClick = { screenshotBytes.value = null }, modifier = Modifier.size(36.dp)) {
                    Icon(Icons.Default.Close, "حذف اللقطة", Modifier.size(18.dp))
                }
            }
        } else {
            FilledTonalButton(onClick = { imagePicker.launch("image/*") }) {
                Icon(Icons.Default.Image, null, Modifier.size(16.dp))
                Spacer(Modifier.width(6.dp))
                Text("إرفاق لقطة")
            }
        }
    }
}
