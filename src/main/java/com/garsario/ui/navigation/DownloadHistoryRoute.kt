/*
 * Hosts the download history screen in the navigation graph, turning its callbacks into navigation
 * to fixed routes and passing the shared player view model through.
 */
package com.garsario.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.garsario.ui.player.PlayerViewModel
import com.garsario.ui.youtube.DownloadHistoryScreen

@Composable
internal fun AnimatedContentScope.DownloadHistoryRoute(
    backStackEntry: NavBackStackEntry,
    nav: NavHostController,
    playerVm: PlayerViewModel,
) {
    // Back is only offered when the previous destination is not a top-level route.
    val previousRoute = nav.previousBackStackEntry?.destination?.route?.takeIf { it !in topLevelRoutes }
    DownloadHistoryScreen(
        onBackToPrevious = previousRoute?.let { { nav.popBackStack() } },
        onOpenSmartLink = { nav.navigate("smart_link") },
        onOpenLibraryIssues = { nav.navigate("library_issues") },
        onOpenFavorites = { nav.navigate("favorites") },
        onOpenStats = { nav.navigate("stats") },
        playerVm = playerVm,
    )
}
