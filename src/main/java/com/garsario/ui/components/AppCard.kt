/*
 * Wraps content in one of two Material 3 cards. Both share the medium shape, full width and md
 * inner padding. They differ only in their surface: a low elevation, or a flat surfaceVariant
 * fill.
 */
package com.garsario.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.garsario.ui.theme.AppElevation
import com.garsario.ui.theme.AppSpacing

/**
 * Full-width card with md padding; `elevated = false` gives a flat card tinted surfaceVariant.
 */
@Composable
fun AppCard(
    modifier: Modifier = Modifier,
    elevated: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Both branches place the content in a padded Column, so the caller's ColumnScope content
    // stacks vertically whichever style is chosen.
    if (elevated) {
        ElevatedCard(
            modifier = modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.medium,
            elevation = CardDefaults.elevatedCardElevation(defaultElevation = AppElevation.low),
        ) { Column(Modifier.padding(AppSpacing.md), content = content) }
    } else {
        // This card sets no elevation, so it stands apart from the background only through the
        // surfaceVariant container colour.
        Card(
            modifier = modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.medium,
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
        ) { Column(Modifier.padding(AppSpacing.md), content = content) }
    }
}
