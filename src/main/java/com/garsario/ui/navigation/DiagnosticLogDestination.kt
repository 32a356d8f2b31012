/*
 * Wraps the diagnostic log screen as a navigation destination whose only action, back, pops one
 * entry off the stack.
 */
package com.garsario.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garsario.ui.settings.DiagnosticLogScreen

/** Diagnostic log screen. A plain leaf screen — just back. */
internal class DiagnosticLogDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Neither scope nor backStackEntry is read here, so the screen takes no route arguments.
        DiagnosticLogScreen(
            onBack = { nav.popBackStack() },
        )
    }
}
