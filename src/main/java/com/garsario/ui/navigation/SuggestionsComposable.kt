/*
 * Shows SuggestionsScreen; a submitted URL is added to the graph's pendingYoutubeUrl state before
 * youtube is navigated to, so the state already holds it on arrival.
 */
package com.garsario.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garsario.AppGraph
import com.garsario.ui.suggestions.SuggestionsScreen
import kotlinx.coroutines.flow.update

class SuggestionsComposable(
    private val graph: AppGraph,
    private val nav: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val onUrlSubmit = remember(graph, nav) {
            { url: String ->
                graph.pendingYoutubeUrl.update { it + url }
                nav.navigate("youtube") {
                    // Pops to home while saving the popped state, reuses youtube if it is on top,
                    // and restores its saved state.
                    popUpTo("home") { saveState = true }
                    launchSingleTop = true
                    restoreState = true
                }; Unit
            }
        }
        val onBack = remember(nav) { { nav.popBackStack(); Unit } }
        SuggestionsScreen(
            onUrlSubmit = onUrlSubmit,
            onBack = onBack
        )
    }
}
