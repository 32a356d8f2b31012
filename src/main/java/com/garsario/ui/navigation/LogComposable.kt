/*
 * Shows LogScreen for the job whose id the route's arguments carry, with back popping the stack.
 */
package com.garsario.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garsario.ui.log.LogScreen

class LogComposable(
    private val nav: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Throws if the entry has no arguments; a missing jobId key yields 0, which is
        // Bundle.getLong's default.
        val jobId = entry.arguments!!.getLong("jobId")
        val onBack = remember(nav) { { nav.popBackStack(); Unit } }
        LogScreen(jobId = jobId, onBack = onBack)
    }
}
