/*
 * Hosts the library issues screen as a destination whose only callback, back, pops one entry off
 * the stack.
 */
package com.garsario.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.garsario.ui.library.LibraryIssuesScreen

@Composable
internal fun AnimatedContentScope.LibraryIssuesRoute(
    backStackEntry: NavBackStackEntry,
    nav: NavHostController,
) {
    LibraryIssuesScreen(onBack = { nav.popBackStack() })
}
