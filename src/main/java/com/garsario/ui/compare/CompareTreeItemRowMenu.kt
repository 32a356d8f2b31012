/*
 * Adds four rows to a caller's dropdown column, each binding a fixed label to one audio Operation.
 * The caller owns both callbacks, so the menu's open state and what each Operation does are
 * handled outside this function.
 */
package com.garsario.ui.compare

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.garsario.core.model.Operation

// Audio operations menu: each item closes the menu, then runs its operation.
@Composable
internal fun ColumnScope.opMenuItems(
    onRunOp: (Operation) -> Unit,
    onDismiss: () -> Unit,
) {
    DropdownMenuItem(
        text = { Text("Compress") },
        onClick = { onDismiss(); onRunOp(Operation.AUDIO_COMPRESS) },
    )
    DropdownMenuItem(
        text = { Text("Speed") },
        onClick = { onDismiss(); onRunOp(Operation.AUDIO_SPEED) },
    )
    DropdownMenuItem(
        text = { Text("Loudnorm") },
        onClick = { onDismiss(); onRunOp(Operation.AUDIO_LOUDNORM) },
    )
    // A new operation needs one more block like this, with its own label and Operation value.
    DropdownMenuItem(
        text = { Text("Rename") },
        onClick = { onDismiss(); onRunOp(Operation.AUDIO_RENAME) },
    )
}
