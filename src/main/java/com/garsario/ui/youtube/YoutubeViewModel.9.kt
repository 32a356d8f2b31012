/*
 * Drives a YouTube screen whose state sits in one state flow: the analyzed result, a folder match
 * and busy flags. Matching needs the analyzed result, and both downloading missing items and
 * numbering need the folder match that matching stores, so matchLocalFolder must run first.
 * Numbering runs the match again when it finishes, so the state shows the renamed files. Favorites
 * for single videos and whole playlists are toggled through the app database's favorites DAO.
 */
package com.garsario.ui.youtube

import android.app.Application
import android.os.Environment
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garsario.core.model.PlaylistItem
import com.garsario.core.model.YoutubeAnalyzeResponse
import com.garsario.data.db.AppDatabase
import com.garsario.data.db.FavoritesDao
import com.garsario.data.repo.PlaylistMatcher
import com.garsario.data.repo.extractYoutubeVideoId
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class YoutubeViewModel(application: Application) : AndroidViewModel(application) {

    private val db = AppDatabase.getDatabase(application)
    private val favDao: FavoritesDao = db.favoritesDao()

    private val _state = MutableStateFlow(YoutubeUiState())

    // Start time of the last batch per key, used to ignore repeated taps within 5 seconds
    private val lastBatchStart: MutableMap<String, Long> = mutableMapOf()

    // Existing download folder of a group, or null if the name is blank or the folder is missing
    private fun groupDir(groupName: String): File? {
        if (groupName.isBlank()) return null
        // Replaces path and reserved characters with underscores and keeps at most 80 characters,
        // so "A/B: C?" becomes "A_B_ C_".
        val safe = Regex("[/\\\\:*?\"<>|]").replace(groupName, "_").take(80)
        val dir = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            "GarsaRio/$safe"
        )
        // Returns null rather than creating the folder, so callers only get folders that already
        // exist.
        return if (dir.isDirectory) dir else null
    }

    // ── مطابقة مجلد محلي ─────────────────────────────────────────────────────

    /**
     * يمسح مجلد المجموعة ويطابقه مع عناصر يوتيوب.
     */
    fun matchLocalFolder() {
        val item = _state.value.result ?: return
        // A playlist with no items has nothing to match, so no coroutine starts and isMatching
        // stays false.
        if (item.items.isEmpty()) return
        viewModelScope.launch {
            _state.update { it.copy(isMatching = true) }
            val folderName = item.title.trim()
            // Only the file listing runs on the IO dispatcher.
            val localFiles = withContext(Dispatchers.IO) { loadLocalFiles(folderName) }
            val match = PlaylistMatcher.match(item.items, localFiles)
            _state.update { it.copy(folderMatch = match, isMatching = false) }
        }
    }

    // ── تحميل المفقود فقط ─────────────────────────────────────────────────────

    /**
     * يُحمّل فقط الفيديوهات المفقودة
     */
    fun downloadMissing(isAudio: Boolean, qualityCode: String) {
        val match = _state.value.folderMatch ?: return
        // Nothing happens unless a match exists and reports missing items. The target folder is
        // the album title, or null when the title is blank.
        val missing = match.missingItems ?: return
        val album   = _state.value.result ?: return
        val subFolder = album.title.takeIf { it.isNotBlank() }

        // The key includes format and quality, so a tap with a different format or quality is not
        // blocked by an earlier tap.
        val batchKey = "missing:$isAudio:$qualityCode"
        val now = System.currentTimeMillis()
        // With no earlier entry the start counts as 0, so the first tap passes. A tap at 13_000 ms
        // after one at 10_000 ms differs by 3_000 and is ignored.
        if (now - (lastBatchStart[batchKey] ?: 0L) < 5_000L) return
        lastBatchStart[batchKey] = now

        viewModelScope.launch {
            downloadMissingItems(subFolder, missing, isAudio, qualityCode)
        }
    }

    // ── تسمية الملفات برقم ────────────────────────────────────────────────────

    /**
     * يُطبّق رقم التسلسل على الملفات المطابقة.
     */
    fun applyNumbering() {
        val match = _state.value.folderMatch ?: return
        val numberable = match.matches
            .filter { it.matchType != PlaylistMatcher.MatchType.MISSING && it.local != null }
        if (numberable.isEmpty()) return

        viewModelScope.launch {
            _state.update { it.copy(isRenaming = true) }

            // Int references let the IO block update counts that the message below reads
            // afterwards.
            val renamed = Ref.IntRef(); val skipped = Ref.IntRef(); val failed = Ref.IntRef()
            withContext(Dispatchers.IO) {
                renameTracks(numberable, skipped, renamed, failed)
            }
            // Joins only the non-zero counts with " · ". For 3 renamed and 1 failed the message
            // shows both parts, and when all counts are zero it is empty.
            val msg = buildString {
                if (renamed.element > 0) append("تمت تسمية ${renamed.element} ملف")
                if (skipped.element > 0) { if (isNotEmpty()) append(" · "); append("${skipped.element} مُخطى") }
                if (failed.element  > 0) { if (isNotEmpty()) append(" · "); append("${failed.element} فشل") }
            }
            // isRenaming is cleared before the rematch launches its own coroutine.
            _state.update { it.copy(isRenaming = false, renameMessage = msg) }
            // أعد حساب المطابقة بعد التسمية
            matchLocalFolder()
        }
    }

    // ── المفضلة ───────────────────────────────────────────────────────────────

    fun toggleYtFavorite(item: PlaylistItem) {
        viewModelScope.launch {
            val id = item.videoId
            // A count above zero means the video is already saved, so the tap removes it.
            // Otherwise it is stored with a watch URL built from its id.
            if (favDao.isYtFavorite(id) > 0) favDao.deleteYtFavorite(id)
            else favDao.insertYtFavorite(
                com.garsario.data.db.YoutubeFavoriteEntity(
                    videoId      = item.videoId,
                    title        = item.title,
                    ytUrl        = "https://www.youtube.com/watch?v=${item.videoId}",
                    thumbnailUrl = item.thumbnailUrl,
                    isPlaylist   = false,
                    savedAt      = System.currentTimeMillis()
                )
            )
        }
    }

    fun toggleYtPlaylistFavorite(result: YoutubeAnalyzeResponse) {
        val url = _state.value.url
        // Prefers the playlist id: for "...watch?v=abc&list=PL1&x=2" this yields "PL1". If the URL
        // has no "list=", substringAfter returns an empty string, so this value is blank when
        // the URL has no list parameter or "list=" is followed by nothing.
        val listId = url.substringAfter("list=", "").substringBefore("&").trim()
        // Falls back to the video id, then the "v=" parameter, only when the list id is blank.
        val id = listId.ifBlank { extractYoutubeVideoId(url) ?: url.substringAfter("v=").substringBefore("&").trim() }
        // Without any id there is no key to store, so nothing is toggled.
        if (id.isBlank()) return
        viewModelScope.launch {
            // The playlist goes into the same table as videos, keyed by its list id. It is marked
            // as a playlist only when the result type is "playlist".
            if (favDao.isYtFavorite(id) > 0) favDao.deleteYtFavorite(id)
            else favDao.insertYtFavorite(
                com.garsario.data.db.YoutubeFavoriteEntity(
                    videoId      = id,
                    title        = result.title,
                    ytUrl        = url,
                    thumbnailUrl = result.thumbnail,
                    isPlaylist   = result.type == "playlist",
                    savedAt      = System.currentTimeMillis()
                )
            )
        }
    }

    // ── Validation ────────────────────────────────────────────────────────────

    private fun validateUrl(url: String): String? {
        val t = url.trim()
        if (t.isBlank()) return "الرجاء إدخال رابط"
        val ok = Regex("""https?://(www\.|m\.)?(youtube\.com/(watch\?|playlist\?|c/|@|channel/|shorts/)|youtu\.be/).+""")
            .containsMatchIn(t)
        return if (!ok) "رابط YouTube غير صحيح" else null
    }
}
