/*
 * Chooses the top-bar navigation button. While selectionActive it shows a close button that
 * empties selectedIndices; otherwise it shows a back arrow that calls onBack.
 */
package com.garsario.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun DiagnosticLogNavigationIconContent(
    selectionActive: Boolean,
    onBack: () -> Unit,
    selectedIndices: MutableState<Set<Int>>,
) {
    if (selectionActive) {
        // Emptying the set is the whole cancel action; nothing else is reset here.
        IconButton(onClick = { selectedIndices.value = emptySet() }) {
            Icon(Icons.Default.Close, "إلغاء التحديد")
        }
    } else {
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, "رجوع")
        }
    }
}
