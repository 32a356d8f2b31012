/*
 * Renders a button that opens the selected AI provider's key page through the given URI handler;
 * both the handler and the provider are fixed at construction.
 */
package com.garsario.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.res.stringResource
import com.garsario.R
import com.garsario.core.ai.AiProvider

internal class SettingsAiKeyLinkItem(
    private val uriHandler: UriHandler,
    private val selected: AiProvider
) {
    @Composable
    fun LazyItemScope.ToAiKeyLink() {
        TextButton(
            onClick = { openKeyUrl(uriHandler, selected) }
        ) { Text(stringResource(R.string.get_free_api_key)) }
    }

    private fun openKeyUrl(uriHandler: UriHandler, selected: AiProvider) {
        // Exceptions from opening the link are caught and discarded, so a failed open leaves the
        // screen unchanged.
        runCatching { uriHandler.openUri(selected.keyUrl) }
    }
}
