/*
 * Fixed icon size steps in Dp, from small at 16 up to xlarge at 72, also reachable as
 * AppTheme.iconSize.
 */
package com.garsario.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Scala delle dimensioni delle icone.
 */
object AppIconSize {
    val small: Dp = 16.dp
    val standard: Dp = 24.dp
    val medium: Dp = 32.dp
    val large: Dp = 48.dp
    val xlarge: Dp = 72.dp
}
