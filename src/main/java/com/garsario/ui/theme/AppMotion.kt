/*
 * Builds animation specs on demand: three tweens that share FastOutSlowInEasing and differ only in
 * duration (120, 240 and 380 ms), plus one spring. Each function is generic, so the caller picks
 * the animated type, such as Float or Dp.
 */
package com.garsario.ui.theme

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween

/**
 * Durate ed easing per le animazioni dei componenti.
 */
object AppMotion {
    fun <T> fast(): TweenSpec<T> =
        tween(durationMillis = 120, easing = FastOutSlowInEasing)

    fun <T> standard(): TweenSpec<T> =
        tween(durationMillis = 240, easing = FastOutSlowInEasing)

    fun <T> slow(): TweenSpec<T> =
        tween(durationMillis = 380, easing = FastOutSlowInEasing)

    /**
     * A damping ratio of 0.5 is below 1, so the value overshoots its target and bounces before it
     * settles.
     */
    fun <T> springy(): SpringSpec<T> =
        spring(dampingRatio = 0.5f, stiffness = 1500f)
}
