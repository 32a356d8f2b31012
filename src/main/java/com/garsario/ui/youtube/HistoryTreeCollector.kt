/*
 * On each history emission, rebuilds the library tree nodes and publishes them into the view
 * model's tree state.
 */
package com.garsario.ui.youtube

import com.garsario.core.model.HistoryEntry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

class HistoryTreeCollector(
    private val viewModel: DownloadHistoryViewModel,
) : FlowCollector<List<HistoryEntry>> {
    override suspend fun emit(entries: List<HistoryEntry>) {
        // The tree is built on the Default dispatcher, and emit suspends until it finishes, so
        // each emission is fully processed before the next.
        val nodes = withContext(Dispatchers.Default) {
            viewModel.buildTreeNodesFromEntries(entries)
        }
        // Clears scanning and swaps in the new nodes in one atomic update.
        viewModel._libraryTree.update { it.copy(scanning = false, nodes = nodes) }
    }
}
