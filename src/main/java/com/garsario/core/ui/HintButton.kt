/*
 * Shows an info icon button that opens an alert dialog with the given title and body when tapped.
 * A remembered boolean drives both parts: the button sets it true, and dismissing the dialog or
 * pressing its confirm button sets it false. The caller's modifier applies to the icon button
 * only.
 */
package com.garsario.core.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * A small (i) icon button that reveals a contextual hint dialog.
 */
@Composable
fun HintButton(
    title: String,
    body: String,
    modifier: Modifier = Modifier,
) {
    // Held with remember, so the flag resets to false if this button leaves the composition.
    var show by remember { mutableStateOf(false) }

    if (show) {
        // The dialog is composed only while the flag is true, so clearing it removes the dialog on
        // the next recomposition.
        AlertDialog(
            onDismissRequest = { show = false },
            confirmButton = {
                TextButton(onClick = { show = false }) { Text("Got it") }
            },
            icon = {
                Icon(
                    Icons.Filled.Info,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                )
            },
            title = { Text(title, style = MaterialTheme.typography.titleMedium) },
            text = { Text(body, style = MaterialTheme.typography.bodyMedium) },
        )
    }

    // Only this icon gets a content description, because the dialog's icon sits beside a visible
    // title.
    IconButton(onClick = { show = true }, modifier = modifier) {
        Icon(
            Icons.Filled.Info,
            contentDescription = "More info",
            modifier = Modifier.size(18.dp),
        )
    }
}
