package com.garsario.ui.suggestions

import com.garsario.core.model.YtSearchItem

/**
 * جلب بيانات الفيديو من الرابط؛ يعيد null عند الفشل.
 */
internal suspend fun SuggestionsViewModel.submitCommunityByUrlItem(url: String): YtSearchItem? {
    // Any exception from the lookup becomes null, so callers cannot tell a bad URL from a network
    // failure.
    return runCatching { repo.videoItemFromUrl(url) }.getOrNull()
}
