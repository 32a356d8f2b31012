/*
 * Shows a spinner and an optional message, stacked and centred. The column either fills its parent
 * or takes one row's width inside a list.
 */
package com.garsario.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.garsario.ui.theme.AppSpacing

/**
 * Centred spinner with an optional message; `fullScreen` fills the available space, otherwise it
 * takes the row's width only.
 */
@Composable
fun LoadingView(
    modifier: Modifier = Modifier,
    message: String? = null,
    fullScreen: Boolean = true,
) {
    // The size modifier is chosen before padding is added, so the padding sits inside the filled
    // area. spacedBy with CenterVertically adds an sm gap between the items and also centres the
    // pair when there is spare height.
    Column(
        modifier = (if (fullScreen) modifier.fillMaxSize() else modifier.fillMaxWidth()).padding(AppSpacing.md),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.sm, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator()
        // A null message draws only the spinner. An empty string would still add an empty Text
        // plus its gap.
        if (message != null) {
            Text(message, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
