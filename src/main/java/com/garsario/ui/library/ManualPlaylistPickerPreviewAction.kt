/*
 * Click handler that records the suggestion as the current preview target, then passes that same
 * suggestion to onPreview.
 */
package com.garsario.ui.library

import androidx.compose.runtime.MutableState

internal class ManualPlaylistPickerPreviewAction(
    private val suggestion: LibraryIssuesViewModel.PlaylistSuggestion,
    private val onPreview: (LibraryIssuesViewModel.PlaylistSuggestion) -> Unit,
    private val previewTarget: MutableState<LibraryIssuesViewModel.PlaylistSuggestion?>,
) : () -> Unit {

        override fun invoke() {
            previewTarget.value = suggestion
            onPreview(suggestion)
        }
    }
