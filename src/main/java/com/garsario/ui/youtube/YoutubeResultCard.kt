/*
 * Wraps one analysis result in a full-width elevated card and hands all rendering to
 * YoutubeResultCardContent, passing along the first entry of result.qualities.
 */
package com.garsario.ui.youtube

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ElevatedCard
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.garsario.core.model.YoutubeAnalyzeResponse

@Composable
internal fun LazyItemScope.YoutubeResultCard(result: YoutubeAnalyzeResponse, isPlaylist: Boolean, playlistIdInUrl: String?, vm: YoutubeViewModel, state: YoutubeUiState) {
    // Null when qualities is empty; that null is passed to the content unchanged.
    val quality = result.qualities.firstOrNull()

    ElevatedCard(modifier = Modifier.fillMaxWidth()) {
        with(YoutubeResultCardContent(result, isPlaylist, playlistIdInUrl, vm, state, quality)) { Content() }
    }
}
