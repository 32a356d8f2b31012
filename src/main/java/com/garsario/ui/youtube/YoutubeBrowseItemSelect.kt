/*
 * When invoked, writes its fixed search item into the shared browsing state, so an instance can
 * serve as a click callback.
 */
package com.garsario.ui.youtube

import androidx.compose.runtime.MutableState
import com.garsario.core.model.YtSearchItem

internal class YoutubeBrowseItemSelect(
    private val item: YtSearchItem,
    private val browsingItem: MutableState<YtSearchItem?>,
) : Function0<Unit> {
    override fun invoke() {
        browsingItem.value = item
    }
}
