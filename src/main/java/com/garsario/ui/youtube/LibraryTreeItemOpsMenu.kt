/*
 * Shows a dropdown of single-file operations for one library node; choosing an entry closes the
 * menu through the shared showOps state, then hands the operation to onRunOp.
 */
package com.garsario.ui.youtube

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.garsario.core.model.Operation

/**
 * Row menu offering single-file operations on `node`.
 */
internal class LibraryTreeItemOpsMenu(
    private val node: LibraryTreeNode,
    private val onRunOp: (Operation) -> Unit,
    private val showOps: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.Content() {
        // The offered operations depend on whether isAudioFile accepts the node's name.
        val ops = singleFileOpsFor(isAudioFile(node.name))
        for (op in ops) {
            // Keyed on onRunOp and op, so each entry keeps the same click lambda across
            // recompositions until either changes; the menu is hidden before the operation runs.
            val opKey = remember(onRunOp, op) {
                { showOps.value = false; onRunOp(op) }
            }
            DropdownMenuItem(text = { OperationItemContent(op) }, onClick = opKey)
        }
    }
}
