/*
 * Renders one monospaced row of a diagnostic log page in a lazy list, tinting its background and
 * text by severity and selection. Severity comes from marker characters in the line text.
 * Selection lives in a caller-owned MutableState set of row indices shared by all rows. A long
 * press always toggles the row. A tap toggles only when the row is already selected or selection
 * is active.
 */
package com.garsario.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

/**
 * Singola riga del log diagnostico con highlight errori/avvisi e
 * supporto selezione multipla tramite long-press / tap.
 */
@Composable
internal fun LazyItemScope.DiagnosticLogItem(
    index: Int,
    pageLines: List<String>,
    selectionActive: Boolean,
    selectedIndices: MutableState<Set<Int>>
) {
    // index must be a valid position in pageLines, or this throws.
    val line = pageLines[index]
    // Le righe di errore contengono "✗", quelle di avviso "⚠"
    val isError = line.contains("\u2717")
    // A line carrying both markers counts only as an error.
    val isWarn = !isError && line.contains("\u26a0")
    // With selection inactive, a tap on an unselected row keeps the set unchanged. With {3}
    // selected, a long press on row 5 gives {3, 5}.
    val isSelected = selectedIndices.value.contains(index)
    Text(
        text = line,
        modifier = Modifier
            .fillMaxWidth()
            .background(
                when {
                    // Selection takes precedence over severity here and in the text colour below.
                    isSelected -> MaterialTheme.colorScheme.secondaryContainer.copy(alpha = 0.7f)
                    isError    -> MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.18f)
                    isWarn     -> MaterialTheme.colorScheme.tertiaryContainer.copy(alpha = 0.18f)
                    else       -> Color.Transparent
                },
                MaterialTheme.shapes.extraSmall
            )
            .combinedClickable(
                onClick = {
                    selectedIndices.value =
                        if (isSelected) selectedIndices.value - index
                        else if (selectionActive) selectedIndices.value + index
                        else selectedIndices.value
                },
                onLongClick = {
                    selectedIndices.value =
                        if (isSelected) selectedIndices.value - index
                        else selectedIndices.value + index
                }
            )
            .padding(horizontal = 4.dp, vertical = 3.dp),
        style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
        color = when {
            isSelected -> MaterialTheme.colorScheme.onSecondaryContainer
            isError    -> MaterialTheme.colorScheme.error
            isWarn     -> MaterialTheme.colorScheme.tertiary
            else       -> MaterialTheme.colorScheme.onSurface.copy(alpha = 0.85f)
        }
    )
}
