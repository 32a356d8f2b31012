/*
 * Hosts the smart link screen as a destination; its single back callback pops one entry off the
 * stack.
 */
package com.garsario.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.garsario.ui.library.SmartLinkScreen

@Composable
internal fun AnimatedContentScope.SmartLinkRoute(
    backStackEntry: NavBackStackEntry,
    nav: NavHostController,
) {
    SmartLinkScreen(onBack = { nav.popBackStack() })
}
