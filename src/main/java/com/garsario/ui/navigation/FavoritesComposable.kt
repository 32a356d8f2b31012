/*
 * Renders FavoritesScreen for its destination and wires its back action to the shared navigation
 * controller.
 */
package com.garsario.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garsario.ui.favorites.FavoritesScreen

class FavoritesComposable(
    private val nav: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Remembered per controller so recompositions pass the same lambda; the trailing Unit
        // drops popBackStack's Boolean.
        val onBack = remember(nav) { { nav.popBackStack(); Unit } }
        FavoritesScreen(onBack = onBack)
    }
}
