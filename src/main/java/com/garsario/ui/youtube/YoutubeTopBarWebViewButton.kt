/*
 * Shows a globe icon button inside a row. Tapping it sets the caller's showWebView flag to true,
 * and nothing here sets the flag back to false.
 */
package com.garsario.ui.youtube

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Public
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Suppress("NOTHING_TO_INLINE")
@Composable
internal inline fun RowScope.`YoutubeTopBarWebViewButton`(
    showWebView: MutableState<Boolean>,
) {
    IconButton(onClick = { showWebView.value = true }) {
    Icon(Icons.Default.Public, contentDescription = "متصفح")
}
}
