/*
 * Fixed elevation steps in Dp, from none at 0 to high at 6, also reachable as AppTheme.elevation.
 */
package com.garsario.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Scala di elevazione.
 */
object AppElevation {
    val none: Dp = 0.dp
    val low: Dp = 1.dp
    val medium: Dp = 3.dp
    val high: Dp = 6.dp
}
