/*
 * Wraps the duplicates screen as a destination whose back action opens the job list instead of
 * popping to the previous screen.
 */
package com.garsario.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garsario.ui.dup.DupScreen

/** The duplicates screen. Opens the job list, popping back to "home". */
internal class DupDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Using popUpTo("home") without inclusive keeps home but drops every entry above it, so a
        // stack of home, dup becomes home, jobs.
        DupScreen(
            onBack = {
                nav.navigate("jobs") { popUpTo("home") { inclusive = false } }
            },
        )
    }
}
