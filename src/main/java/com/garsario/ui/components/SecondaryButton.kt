package com.garsario.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import com.garsario.ui.theme.MinTouchTarget

/**
 * Outlined button. Callers name the label `text` or `label` and the busy flag `loading` or
 * `isLoading`; `fullWidth = false` wraps the content instead of filling the row.
 */
@Composable
fun SecondaryButton(
    text: String = "",
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    label: String = text,
    enabled: Boolean = true,
    icon: ImageVector? = null,
    loading: Boolean = false,
    isLoading: Boolean = false,
    fullWidth: Boolean = true,
) {
    val busy = loading || isLoading
    OutlinedButton(
        onClick = onClick,
        modifier = (if (fullWidth) modifier.fillMaxWidth() else modifier).heightIn(min = MinTouchTarget),
        enabled = enabled && !busy,
        shape = MaterialTheme.shapes.small,
    ) {
        ButtonContent(label, busy, icon)
    }
}
