/*
 * Shows the compare screen as a navigation destination; history and log both trim the stack back
 * to home first.
 */
package com.garsario.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garsario.ui.compare.CompareScreen

class AppNavCompareDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        CompareScreen(
            onBack = { nav.popBackStack() },
            onOpenHistory = {
                nav.navigate("jobs") {
                    // With inclusive false, home stays, so back from jobs lands on home, not
                    // compare.
                    popUpTo("home") { inclusive = false }
                }
            },
            onOpenLog = { id ->
                nav.navigate(Routes.log(id)) {
                    // Default popUpTo is also non-inclusive, leaving home directly under the log
                    // entry.
                    popUpTo("home")
                }
            }
        )
    }
}
