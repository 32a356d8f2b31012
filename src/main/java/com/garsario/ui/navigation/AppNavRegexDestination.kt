/*
 * Shows the regex screen as a navigation destination whose only action, back, pops the top entry
 * from the injected controller.
 */
package com.garsario.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garsario.ui.ai.RegexScreen

class AppNavRegexDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        RegexScreen(onBack = { nav.popBackStack() })
    }
}
