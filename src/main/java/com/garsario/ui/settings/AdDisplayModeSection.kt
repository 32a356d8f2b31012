/*
 * Shows a label and two filter chips for picking how an ad is displayed. The current choice and
 * load state come from the ad form, and clicks go back through the settings view model. The chips
 * read adForm.value during composition, so they redraw when that state changes. A click shows as
 * selected only once the view model updates the form.
 */
package com.garsario.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight

import com.garsario.ui.theme.AppSpacing

@Composable
fun LazyItemScope.AdDisplayModeSection(
    model: SettingsViewModel,
    adForm: State<AdPostForm>
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(AppSpacing.xxs),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            "\u0637\u0631\u064a\u0642\u0629 \u0627\u0644\u0639\u0631\u0636:",
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.labelMedium
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(AppSpacing.xs),
            verticalAlignment = Alignment.Top
        ) {
            // Banner counts as selected for any mode other than "fullscreen", including empty or
            // unknown values, so exactly one chip is always selected.
            FilterChip(
                selected = adForm.value.displayMode != "fullscreen",
                onClick = { model.setAdDisplayMode("banner") },
                label = { Text("Banner") },
                enabled = adForm.value.adState != AdPostState.LOADING
            )
            FilterChip(
                selected = adForm.value.displayMode == "fullscreen",
                onClick = { model.setAdDisplayMode("fullscreen") },
                label = { Text("Fullscreen") },
                enabled = adForm.value.adState != AdPostState.LOADING
            )
        }
    }
}
