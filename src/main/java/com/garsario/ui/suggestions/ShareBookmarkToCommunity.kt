/*
 * Sends a bookmark to the community off the main thread, then shows a success mark or the returned
 * error text as a status toast.
 */
package com.garsario.ui.suggestions

import com.garsario.core.FileLog
import com.garsario.data.suggestions.Bookmark
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * إرسال عنصر من المفضلة إلى المجتمع كاقتراح، ثم عرض النتيجة في رسالة الحالة.
 */
internal suspend fun SuggestionsViewModel.shareBookmarkToCommunity(bookmark: Bookmark, installId: String) {
    FileLog.i("Community", "مشاركة من المفضلة: \"${bookmark.title.take(40)}\"")
    // A null return counts as success; any other value is shown after the error prefix.
    val err = withContext(Dispatchers.IO) { ShareBookmarkError(this@shareBookmarkToCommunity, bookmark, installId)() }
    _state.update {
        it.copy(statusToast = if (err == null) "✓ أُرسل للمجتمع" else "خطأ: $err")
    }
}
