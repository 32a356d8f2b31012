package com.garsario.ui.youtube

import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Small spinner shown while the manual relink search is running. */
@Composable
internal fun ManualRelinkSearchingIndicator(searching: Boolean) {
    // When not searching, nothing is emitted, so the spinner takes up no space in the layout.
    if (searching) {
        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
    }
}
