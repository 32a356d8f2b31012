package com.garsario.ui.theme

import androidx.compose.runtime.Composable

/**
 * Accesso ai token: `AppTheme.spacing.sm`, `AppTheme.colors.warning`.
 * I colori Material sono accessibili come `MaterialTheme.colorScheme.*`.
 */
object AppTheme {
    /**
     * These return the same singleton objects, so they need no composition. Only colors depends on
     * the composition.
     */
    val spacing: AppSpacing get() = AppSpacing
    val elevation: AppElevation get() = AppElevation
    val iconSize: AppIconSize get() = AppIconSize
    val radius: AppRadius get() = AppRadius
    val motion: AppMotion get() = AppMotion

    /** Letto da `LocalExtendedColors`. */
    val colors: ExtendedColors
        /**
         * This is a static CompositionLocal, so providing a different value recomposes the whole
         * subtree below the provider. Without a provider it returns GarsaRioLightExtendedColors,
         * even in dark mode.
         */
        @Composable get() = LocalExtendedColors.current
}
