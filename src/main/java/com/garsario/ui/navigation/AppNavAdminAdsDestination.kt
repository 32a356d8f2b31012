/*
 * Shows the admin ads screen as a navigation destination, with back handled by the injected
 * controller.
 */
package com.garsario.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garsario.ui.admin.AdminAdsScreen

class AppNavAdminAdsDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Back pops only the top entry, returning to the route that opened this screen.
        AdminAdsScreen(onBack = { nav.popBackStack() })
    }
}
