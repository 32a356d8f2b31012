/*
 * Shows a small 18dp spinner with a 2dp stroke only while searching is true. Otherwise it emits
 * nothing.
 */
package com.garsario.ui.library

import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ManualPlaylistPickerSearchingIndicator(searching: Boolean) {
    if (searching) {
        CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
    }
}
