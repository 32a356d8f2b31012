/*
 * Shows the Facebook download screen prefilled from a shared queue of pending URLs, taking the
 * head of the queue each time the observed list changes.
 */
package com.garsario.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.garsario.AppGraph
import com.garsario.ui.facebook.FacebookDownloadScreen

import kotlinx.coroutines.flow.update

@Composable
internal fun AnimatedContentScope.FacebookDownloadRoute(
    backStackEntry: NavBackStackEntry,
    pendingFb: State<List<String>>,
    graph: AppGraph,
    nav: NavHostController,
) {
    // Remembered across recompositions, so the prefill keeps the last URL taken even after the
    // queue is empty.
    var prefillUrl by remember { mutableStateOf("") }
    val pendingFbList by pendingFb
    // Take the first pending URL as prefill and remove it from the queue.
    LaunchedEffect(pendingFbList) {
        // Reads the current value and is keyed on the list; if pendingFb mirrors
        // graph.pendingFacebookUrl, the drop reruns it: [a, b] gives prefill a, then b, then an
        // empty list leaves b.
        pendingFb.value.firstOrNull()?.let {
            prefillUrl = it
            graph.pendingFacebookUrl.update { it.drop(1) }
        }
    }
    FacebookDownloadScreen(
        prefillUrl = prefillUrl,
        onBack = { nav.popBackStack() },
    )
}
