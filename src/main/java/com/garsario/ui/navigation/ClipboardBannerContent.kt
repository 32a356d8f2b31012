package com.garsario.ui.navigation

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.garsario.AppGraph
import kotlinx.coroutines.flow.update

/**
 * The clipboard-suggestion banner, shown while a suggested URL is present. Accepting clears the
 * suggestion, queues the URL for the YouTube screen and navigates there; dismissing just clears it.
 */
internal class ClipboardBannerContent(
    private val clipSuggestionState: State<String?>,
    private val graph: AppGraph,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        val url = clipSuggestionState.value
        // Null means no suggestion, so nothing is shown; reading the state here recomposes when it
        // changes.
        if (url != null) {
            // Clearing the suggestion hides this banner; update applies the append atomically, so
            // concurrent writers to the pending URLs are not lost.
            ClipboardBanner(
                url = url,
                onUse = {
                    graph.clipboardSuggestion.value = null
                    graph.pendingYoutubeUrl.update { it + url }
                    nav.navigate("youtube") {
                        // Saving on pop and restoring brings back the YouTube screen's earlier
                        // state; single-top avoids stacking a second copy.
                        popUpTo("home") { saveState = true }
                        launchSingleTop = true; restoreState = true
                    }
                },
                onDismiss = { graph.clipboardSuggestion.value = null },
            )
        }
    }
}
