/*
 * Shows MergeScreen for its destination, with back popping one entry off the controller's stack.
 */
package com.garsario.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garsario.ui.merge.MergeScreen

class MergeComposable(
    private val nav: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Stable while nav is unchanged; Unit discards popBackStack's Boolean.
        val onBack = remember(nav) { { nav.popBackStack(); Unit } }
        MergeScreen(onBack = onBack)
    }
}
