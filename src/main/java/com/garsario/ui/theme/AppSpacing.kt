package com.garsario.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Scala delle spaziature. Usare e.g. `AppSpacing.sm`, mai raw `8.dp`.
 */
object AppSpacing {
    val none: Dp = 0.dp
    /**
     * Every step is a multiple of 4dp, xs through xl match AppRadius in value, and the scale skips
     * 40dp.
     */
    val xxs: Dp = 4.dp
    val xs: Dp = 8.dp
    val sm: Dp = 12.dp
    val md: Dp = 16.dp
    val lg: Dp = 24.dp
    val xl: Dp = 32.dp
    val xxl: Dp = 48.dp
}
