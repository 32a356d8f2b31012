/*
 * Provides the app-wide Compose theme by choosing light or dark palettes and passing them, with
 * the shared shapes and typography, to MaterialTheme. The extra colors travel through a
 * composition local wrapped around MaterialTheme. It also sets the status-bar icon contrast to
 * match the chosen mode.
 */
package com.garsario.ui.theme

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

@Composable
fun GarsaRioTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    val colorScheme = if (darkTheme) GarsaRioDarkColors else GarsaRioLightColors
    val extendedColors = if (darkTheme) GarsaRioDarkExtendedColors else GarsaRioLightExtendedColors

    val view = LocalView.current
    // Edit mode, as in layout previews, has no Activity window, so this step is skipped there.
    // Outside it the context is cast to Activity, which throws for any other context.
    if (!view.isInEditMode) {
        val window = (view.context as Activity).window
        // A light theme gets dark status-bar icons so they stay readable against light
        // backgrounds.
        WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = !darkTheme
    }

    // Content reads extended colors from LocalExtendedColors, since MaterialTheme's colorScheme
    // holds only the standard roles.
    CompositionLocalProvider(LocalExtendedColors provides extendedColors) {
        MaterialTheme(
            colorScheme = colorScheme,
            shapes = AppShapes,
            typography = appTypography,
            content = content,
        )
    }
}
