package com.garsario.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Dimensione minima di un'area toccabile.
@get:JvmName("getMinTouchTarget")
val MinTouchTarget: Dp = 48.dp
