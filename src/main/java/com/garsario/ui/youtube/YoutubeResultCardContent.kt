/*
 * Renders the body of a result card for an analyzed link, reading all its data from constructor
 * values fixed at creation rather than from its own state. The single Content method shows the
 * title and the author line, then branches on isPlaylist: playlists get two informational chips,
 * while single videos get a size summary, an optional compression note, state and quality chips,
 * and an optional button that asks the view model to analyze the surrounding playlist.
 */
package com.garsario.ui.youtube

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garsario.core.model.YoutubeAnalyzeResponse
import com.garsario.core.model.YoutubeQuality

internal class YoutubeResultCardContent(
    private val result: YoutubeAnalyzeResponse,
    private val isPlaylist: Boolean,
    private val playlistIdInUrl: String?,
    private val vm: YoutubeViewModel,
    private val state: YoutubeUiState,
    private val quality: YoutubeQuality?,
) {
    /**
     * As a member extension on ColumnScope, it can only be called from inside a ColumnScope with
     * an instance of this class in scope, for example via with(card) { Content() }.
     */
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // A blank title is replaced with a fixed placeholder label, so the header row never
            // renders empty.
            val title = result.title
            Text(
                text = title.ifBlank { "بدون عنوان" },
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis
            )
            // authorName wins when it is non-blank; otherwise channelName is used, and when both
            // are blank the whole author line is skipped.
            val author = result.authorName.ifBlank { result.channelName }
            if (author.isNotBlank()) {
                Text(
                    text = author,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            HorizontalDivider()
            // Only one branch renders, so a playlist card never shows size, quality or the
            // playlist button.
            if (isPlaylist) {
                // Playlist View
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Both chips have empty onClick handlers, so they display data but react to
                    // nothing.
                    SuggestionChip(
                        onClick = { },
                        label = { Text("PLAYLIST") }
                    )
                    SuggestionChip(
                        onClick = { },
                        label = { ResultChipLabel(result) }
                    )
                }
            } else {
                // Single Video View
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        // The null-coalescing test sends a null quality and a size of 0 the same
                        // way. If quality is null, the test reads 0 and the fallback label is
                        // shown. The !! only runs after the test has seen a size above 0, which
                        // cannot happen when quality is null.
                        val sizeText = if ((quality?.estimatedSize ?: 0L) > 0)
                            formatBytes(quality!!.estimatedSize) else "غير متاح"
                        Text(
                            text = "حجم التنزيل",
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        Text(
                            text = sizeText,
                            style = MaterialTheme.typography.titleSmall,
                            color = MaterialTheme.colorScheme.primary,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    // This column needs both a positive bitrate and a known size. Even then it
                    // shows only fixed text, not a computed compressed size.
                    if (state.bitrateKbps > 0 && (quality?.estimatedSize ?: 0L) > 0) {
                        Column(
                            horizontalAlignment = Alignment.End,
                            verticalArrangement = Arrangement.spacedBy(2.dp)
                        ) {
                            Text(
                                text = "بعد الضغط",
                                style = MaterialTheme.typography.labelMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                            Text(
                                text = "أقل بكثير ↓",
                                style = MaterialTheme.typography.titleSmall,
                                color = MaterialTheme.colorScheme.tertiary,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    SuggestionChip(
                        onClick = { },
                        label = { StateChipLabel(state) }
                    )
                    SuggestionChip(
                        onClick = { },
                        label = { QualityChipLabel(quality) }
                    )
                }

                // Inside the click lambda, playlistIdInUrl is smart-cast to non-null because it is
                // a private val checked just above. The button is hidden entirely when the URL
                // carries no playlist id.
                if (playlistIdInUrl != null) {
                    OutlinedButton(
                        onClick = { vm.analyzePlaylistContaining(playlistIdInUrl) },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text("تحليل كل الـ Playlist")
                    }
                }
            }
        }
    }
}
