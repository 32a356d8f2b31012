/*
 * Wraps the settings screen as a destination: back pops one entry, while the admin ads and
 * diagnostic log actions push their routes on top of settings.
 */
package com.garsario.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garsario.ui.settings.SettingsScreen

/** Settings screen with its three navigation callbacks: back, admin ads and diagnostic log. */
internal class SettingsDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // No popUpTo is applied to either route, so settings stays below the pushed screen, and
        // popping from the diagnostic log returns here.
        SettingsScreen(
            onBack = { nav.popBackStack() },
            onOpenAdmin = { nav.navigate("admin_ads") },
            onOpenDiagnosticLog = { nav.navigate("diagnostic_log") },
        )
    }
}
