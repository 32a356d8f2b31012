package com.garsario.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garsario.ui.youtube.AnalysisHistoryScreen

class AnalysisHistoryComposable(
    private val nav: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Keyed on nav, so a new lambda is built only if the controller changes; Unit discards
        // popBackStack's Boolean.
        val onBack = remember(nav) { { nav.popBackStack(); Unit } }
        // The YouTube tab's view model, alive below this screen, takes the link at once, so AppNav never sees it pending:
        // back to the tab when it is below, else opened as AppNav opens it.
        val onOpen = remember(nav) { { if (!nav.popBackStack("youtube", false)) nav.navigate("youtube") {
            popUpTo("home") { saveState = true }; launchSingleTop = true; restoreState = true } } }
        AnalysisHistoryScreen(onBack = onBack, onOpen = onOpen)
    }
}
