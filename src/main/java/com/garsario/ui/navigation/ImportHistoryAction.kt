package com.garsario.ui.navigation

import com.garsario.AppGraph

/** Imports the download history from its public JSON file. */
internal class ImportHistoryAction(private val graph: AppGraph) {
    suspend operator fun invoke() {
        // This suspends, so callers must run it from a coroutine scope.
        graph.downloadHistory.importPublicJson()
    }
}
