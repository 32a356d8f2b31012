/*
 * Shows the YouTube screen as a navigation destination, handing it the injected player view model
 * and mapping four callbacks to routes.
 */
package com.garsario.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garsario.ui.player.PlayerViewModel
import com.garsario.ui.youtube.YoutubeScreen

/**
 * The player view model comes from the constructor, so the builder of this destination decides
 * which instance the screen shares.
 */
class AppNavYoutubeDestination(
    private val nav: NavHostController,
    private val playerVm: PlayerViewModel
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        YoutubeScreen(
            onOpenDownloadHistory = { nav.navigate("download_history") },
            onOpenFavorites = { nav.navigate("favorites") },
            onOpenAnalysisHistory = { nav.navigate("analysis_history") },
            onOpenSuggestions = { 
                nav.navigate("suggestions") {
                    // Popping to home saves the state of the removed entries, so a later
                    // restoreState can bring it back.
                    popUpTo("home") { saveState = true }
                    // If suggestions is already on top, no second copy is pushed.
                    launchSingleTop = true
                    restoreState = true
                }
            },
            playerVm = playerVm
        )
    }
}
