/*
 * Corner radius steps in Dp, from none at 0 to xl at 28, used to build RoundedCornerShape values;
 * full is already a finished CircleShape, not a Dp.
 */
package com.garsario.ui.theme

import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Scala dei raggi degli angoli. `AppRadius.md` > `RoundedCornerShape(16.dp)`.
 */
object AppRadius {
    val none: Dp = 0.dp
    val xs: Dp = 8.dp
    val sm: Dp = 12.dp
    val md: Dp = 16.dp
    val lg: Dp = 20.dp
    val xl: Dp = 28.dp
    val full: RoundedCornerShape = CircleShape
}
