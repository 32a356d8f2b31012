/*
 * Saves group playlist URLs and applies all candidates to the store. It then moves to Applied, or
 * stays in Review with a message when nothing confirmed was updated.
 */
package com.garsario.ui.library

import kotlinx.coroutines.flow.update

private suspend fun SmartLinkViewModel.applyConfirmed(groups: List<CandidateGroup>) {
    groups.filter { it.playlistUrl.isNotBlank() }.forEach { g -> graph.settings.saveFolderPlaylistUrl(g.label, g.playlistUrl) }
    // Paths missing from _confirmed count as confirmed.
    val all = groups.flatMap { it.candidates }.map { c -> c.copy(confirmed = _confirmed.getOrDefault(c.entry.localPath, true)) }
    val attempted = all.filter { it.confirmed }
    val actuallyUpdated = store.applyLinkCandidates(all)
    // A candidate counts as applied only if it was confirmed and the store reports its path as
    // updated.
    val applied = attempted.filter { it.entry.localPath in actuallyUpdated }
    // Updated paths are dropped from _confirmed.
    actuallyUpdated.forEach { _confirmed.remove(it) }
    graph.settings.clearSmartLinkResults(actuallyUpdated)
    if (applied.isEmpty() && attempted.isNotEmpty()) {
        _state.update { s ->
            if (s is SmartLinkState.Review) s.copy(message = "تعذّر تطبيق الروابط — أعد فتح الشاشة وحاول مرة أخرى") else s
        }
    } else {
        _state.value = SmartLinkState.Applied(applied)
    }
}
