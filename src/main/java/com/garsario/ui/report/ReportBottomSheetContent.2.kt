package com.garsario.ui.report

import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp

/**
 * Shows either a preview of the attached screenshot or a button to pick one, never both, based on
 * whether screenshotBytes holds a value.
 */
@Composable
fun ReportBottomSheetContent(imagePicker: ManagedActivityResultLauncher<String, Uri?>, screenshotBytes: MutableState<ByteArray?>) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("لقطة شاشة (اختياري)", style = MaterialTheme.typography.labelMedium)
        val bytes = screenshotBytes.value
        if (bytes != null) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Decoding runs only when the byte array instance changes, so recomposition
                // doesn't re-decode; a new array with the same contents still decodes again.
                val bmp = remember(bytes) { BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }
                // decodeByteArray returns null for bytes that aren't a decodable image, so the
                // preview is skipped while the remove button stays available.
                if (bmp != null) Image(bmp.asImageBitmap(), null, Modifier.size(72.dp).clip(MaterialTheme.shapes.small))
                Spacer(Modifier.weight(1f))
                // Clearing the state drops the preview and brings back the picker button on the
                // next recomposition.
                IconButton(onClick = { screenshotBytes.value = null }, modifier = Modifier.size(36.dp)) {  }
            }
        } else {
            FilledTonalButton(onClick = { imagePicker.launch("image/*") }) {  }
        }
    }
}
