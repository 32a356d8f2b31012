/*
 * Shares a group's playlist from SmartLinkViewModel off the main thread, and tracks each group
 * label's share state as loading, then done or error.
 */
package com.garsario.ui.library

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 分享本频道播放列表 */
fun SmartLinkViewModel.sharePlaylist(group: CandidateGroup) {
    // Blank URLs and repeat taps during a load are ignored.
    if (group.playlistUrl.isBlank() || _shareState[group.label] == ShareStatus.LOADING) return
    _shareState[group.label] = ShareStatus.LOADING
    viewModelScope.launch {
        val name = group.candidates.firstOrNull()?.channelName.orEmpty()
        val installId = graph.settings.installId()

        val err = withContext(Dispatchers.IO) {
            shareSuggestionError(group, name, installId)
        }
        // A null error means success.
        _shareState[group.label] = if (err == null) ShareStatus.DONE else ShareStatus.ERROR
    }
}
