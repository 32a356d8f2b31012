/*
 * Hosts the stats screen as a destination; its only callback, back, pops one entry off the stack.
 */
package com.garsario.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.garsario.ui.stats.StatsScreen

@Composable
internal fun AnimatedContentScope.StatsRoute(
    backStackEntry: NavBackStackEntry,
    nav: NavHostController,
) {
    StatsScreen(onBack = { nav.popBackStack() })
}
