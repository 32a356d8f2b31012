package com.garsario.ui.library

import com.garsario.core.ResultCache

/** مسح كاش التحقق من قوائم التشغيل وكاش فحص المفقودات قبل «إعادة الفحص». */
internal suspend fun LibraryIssuesViewModel.clearRescanCaches() {
    // Both caches are cleared so the next scan refetches rather than reusing old results.
    ResultCache.clear(getApplication(), "playlist_verify")
    graph.settings.clearAllMissingCheckCache()
}
