/*
 * Shows the all-jobs list as a navigation destination and turns each screen callback into a route
 * change on the injected controller.
 */
package com.garsario.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garsario.ui.jobs.AllJobsScreen

class AppNavAllJobsDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A job route is built by Routes.log(id); the other routes are fixed strings pushed onto
        // the current stack.
        AllJobsScreen(
            onBack = { nav.popBackStack() },
            onOpenJob = { id -> nav.navigate(Routes.log(id)) },
            onOpenScan = { nav.navigate("scan") },
            onOpenDup = { nav.navigate("dup") },
            onOpenCompare = { nav.navigate("compare") }
        )
    }
}
