package com.garsario.ui.youtube

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * يلتقط الرابط المُشَارَك فيُحلّله تلقائياً.
 */
internal class SharedUrlCollector(
    private val model: YoutubeViewModel,
) : FlowCollector<List<String>> {
    override suspend fun emit(value: List<String>) {
        // An empty list means nothing is pending, so there is nothing to do.
        val shared = value.firstOrNull() ?: return
        // Drop the consumed URL so the next emission handles the following one.
        model.graph.pendingYoutubeUrl.update { it.drop(1) }
        // الرابط في الحقل الأول، والحقل الثاني يُفرَّغ.
        model._state.update { state -> state.copy(shared.trim(), null) }
        // Runs only after the trimmed URL is in the state.
        model.analyze()
    }
}
