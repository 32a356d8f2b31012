/*
 * Shows two filter chips in a lazy list item for switching the app language between Arabic and
 * English. Each chip is selected only when currentLang equals its code exactly, so a value such as
 * "fr" leaves neither selected. A click passes the current code, the context and the chip's code
 * to setLang.
 */
package com.garsario.ui.settings

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.garsario.ui.theme.AppSpacing

@Composable
internal fun LazyItemScope.LanguageChips(currentLang: String, context: Context) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm),
        verticalAlignment = Alignment.Top,
    ) {
        FilterChip(
            selected = currentLang == "ar",
            onClick = remember(currentLang, context) {
                { setLang(currentLang, context, "ar") }
            },
            label = { Text("العربية") },
        )
        FilterChip(
            selected = currentLang == "en",
            onClick = remember(currentLang, context) {
                { setLang(currentLang, context, "en") }
            },
            label = { Text("English") },
        )
    }
}
