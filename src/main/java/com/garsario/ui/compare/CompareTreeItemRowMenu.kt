package com.garsario.ui.compare

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.garsario.core.model.Operation

// Audio operations menu: each item closes the menu, then runs its operation.
@Composable
private fun ColumnScope.CompareTreeItemRowMenu(
    showOpsState: MutableState<Boolean>,
    onRunOp: (Operation) -> Unit,
) {
    // Delegating to the caller's MutableState makes each write to showOps update that shared
    // state, so the caller's visibility flag changes without a separate callback.
    var showOps by showOpsState
    DropdownMenuItem(
        text = { Text("Compress") },
        onClick = { showOps = false; onRunOp(Operation.AUDIO_COMPRESS) },
    )
    DropdownMenuItem(
        text = { Text("Speed") },
        onClick = { showOps = false; onRunOp(Operation.AUDIO_SPEED) },
    )
    DropdownMenuItem(
        text = { Text("Loudnorm") },
        onClick = { showOps = false; onRunOp(Operation.AUDIO_LOUDNORM) },
    )
    // Rename is dispatched through the same onRunOp callback as the audio filters.
    DropdownMenuItem(
        text = { Text("Rename") },
        onClick = { showOps = false; onRunOp(Operation.AUDIO_RENAME) },
    )
}
