/*
 * Chooses which phase composable to show for a given YoutubePhase, handing each the current
 * uiState value and the shared view model. The input phase gets two callbacks that switch mainTab
 * to SEARCH, and one of them first loads the query into browseVm and starts its search.
 */
package com.garsario.ui.youtube

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

/** Renders the correct sub-composable based on the current animated phase. */
internal class YoutubePhaseContent(
    private val vm: YoutubeViewModel,
    private val mainTab: MutableState<YoutubeMainTab>,
    private val browseVm: YoutubeBrowseViewModel,
    private val uiState: State<YoutubeUiState>,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, targetPhase: YoutubePhase) {
        when (targetPhase) {
            // Both callbacks are remembered against the objects they capture, so recomposition
            // reuses the same lambda instances until mainTab or browseVm changes.
            YoutubePhase.INPUT ->
                YoutubeInputPhase(
                    uiState = uiState.value,
                    vm = vm,
                    onSearchClick = remember(mainTab) { { mainTab.value = YoutubeMainTab.SEARCH } },
                    onSearch = remember(browseVm, mainTab) {
                        { query: String ->
                            browseVm.setQuery(query)
                            // The query is stored before search runs, so the search uses the new
                            // text.
                            browseVm.search()
                            mainTab.value = YoutubeMainTab.SEARCH
                        }
                    },
                )

            YoutubePhase.LOADING ->
                YoutubeLoadingPhase()

            YoutubePhase.RESULT ->
                YoutubeResultPhase(
                    state = uiState.value,
                    loadingSizes = uiState.value.loadingSizes,
                    vm = vm,
                )

            YoutubePhase.ERROR ->
                YoutubeErrorPhase(state = uiState.value, vm = vm)
        }
    }
}
