package com.garsario.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Ruoli colore extra non presenti in Material 3 (success, warning).
 * Usare `AppTheme.colors.warning` nei composable al posto di hex raw.
 */
data class ExtendedColors(
    val success: Color,
    val onSuccess: Color,
    val successContainer: Color,
    val onSuccessContainer: Color,
    val warning: Color,
    val onWarning: Color,
    val warningContainer: Color,
    val onWarningContainer: Color
)
