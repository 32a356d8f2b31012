/*
 * Works out which YouTube playlist belongs to a local folder, fetches that playlist's items (from
 * a per-folder cache or the server), and matches them against the folder's history entries whose
 * files still exist on disk. The URL comes from the first source that yields one, in a fixed
 * order. Matching uses PlaylistMatcher after durations are filled in through downloadHistory. Any
 * failure except cancellation becomes a MissingCheckOutcome carrying only an error message.
 */
package com.garsario.data.repo

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import com.garsario.AppGraph
import com.garsario.core.FileLog
import com.garsario.core.model.DownloadType
import com.garsario.core.model.HistoryEntry
import com.garsario.core.model.PlaybackSpeed
import com.garsario.core.model.SilenceMode
import com.garsario.core.storage.StorageAccess
import com.garsario.data.history.SmartLinkResolver
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * خطوتا الكشف عن الناقص لقائمة مجلّد:
 *   1) إيجاد رابط القائمة على يوتيوب (محفوظ/محاولة ذاتية/مطابقة محلية/بحث).
 *   2) جلب عناصر القائمة — مع كاش (إلا إن [useCache] = false) — ثم
 *      مطابقتها بالملفات الموجودة فعلياً على قرص المجلّد.
 */
suspend fun checkPlaylistMissing(
    context: Context,
    graph: AppGraph,
    folderName: String,
    playlistUrl: String,
    localEntries: List<HistoryEntry>,
    forceResolve: Boolean = false,
    useCache: Boolean = true
): MissingCheckOutcome {
    return try {
        val resolver = SmartLinkResolver(graph.youtubeRepo)
        val settings = graph.settings

        // With forceResolve, both the passed playlistUrl and the saved folder URL are skipped, and
        // only resolveGroup is consulted. If it returns null, links is empty.
        val links: String = if (forceResolve) {
            // إعادة اكتشاف ذاتية للقائمة
            val r = withContext(Dispatchers.IO) {
                resolver.resolveGroup(folderName, localEntries, folderName)
            }
            r?.playlistUrl ?: ""
        } else if (playlistUrl.isNotBlank()) {
            playlistUrl
        } else {
            // (أ) رابط محفوظ يدوياً لهذا المجلّد → يُستخدم مباشرةً
            val saved = settings.getFolderPlaylistUrl(folderName)
            // A saved URL wins over every lookup, even an empty string, because only null falls
            // through to the next source.
            if (saved != null) saved
            else {
                // (ب) إن كان في المجلّد عنصر رابطه يحمل list= → فمنه
                val listFromName = localEntries.firstNotNullOfOrNull { e ->
                    Regex("[?&]list=([a-zA-Z0-9_-]+)").find(e.ytUrl)
                        ?.groupValues?.get(1)
                        ?.let { "https://www.youtube.com/playlist?list=$it" }
                }
                if (listFromName != null) listFromName
                // (ج) محاولة إيجاد القائمة عبر مطابقة فيديوهات الجهاز مع
                //     قوائم تشغيل قناة فيديو محلي معروف
                else {
                    // Only the first non-blank videoId serves as the anchor for the
                    // channel-playlist lookup. When no entry has a videoId, this step is skipped
                    // and the search step runs next.
                    val anyVideoId = localEntries.firstOrNull { it.videoId.isNotBlank() }?.videoId
                    val viaLocal = if (anyVideoId != null) {
                        withContext(Dispatchers.IO) {
                            resolver.resolveViaChannelPlaylists(
                                folderName, localEntries, anyVideoId
                            )
                        }
                    } else null
                    if (viaLocal != null) viaLocal.playlistUrl
                    else {
                        // (د) محاولة بحث يوتيوب
                        val viaSearch = withContext(Dispatchers.IO) {
                            resolver.resolveViaSearchAnchor(
                                folderName, localEntries, folderName
                            )
                        }
                        if (viaSearch != null) {
                            viaSearch.playlistUrl
                        } else {
                            // (هـ) المحاولة الأخيرة: اكتشاف المجموعة ذاتياً
                            val viaChannel = withContext(Dispatchers.IO) {
                                resolver.resolveGroup(
                                    folderName, localEntries, folderName
                                )
                            }
                            viaChannel?.playlistUrl ?: ""
                        }
                    }
                }
            }
        }

        // A blank result from every source ends the check here, so no fetch or disk scan takes
        // place.
        if (links.isBlank()) {
            MissingCheckOutcome(
                error = "لم يُعثر على قائمة مطابقة"
            )
        } else {
            // ── عناصر القائمة: من الكاش إن وُجد، وإلا من الخادم ثم تُحفظ في الكاش ──
            val (items, fetchedAtMs) = run {
                // The cache is keyed only by folderName, so a cached list is reused whatever URL
                // was resolved above. The stored pair holds the timestamp first and the items
                // second, which is why they are swapped here.
                val cached = if (useCache) settings.getMissingCheckCache(folderName) else null
                if (cached != null) {
                    cached.second to cached.first
                } else {
                    val apiUrl = settings.youtubeApiUrl.first()
                    val remote = withContext(Dispatchers.IO) {
                        graph.youtubeRepo.analyze(
                            apiUrl, links.trim(),
                            DownloadType.AUDIO, PlaybackSpeed.NORMAL, SilenceMode.DISABLED
                        )
                    }
                    val savedAt = System.currentTimeMillis()
                    // The fetched items are written to the cache even when useCache is false. A
                    // call with useCache false therefore refreshes the cache instead of bypassing
                    // it.
                    settings.saveMissingCheckCache(folderName, remote.items)
                    remote.items to savedAt
                }
            }
            // نفحص القرص فعلياً: تُعتمد فقط العناصر التي ملفها موجود على القرص.
            val entriesWithFile = withContext(Dispatchers.IO) {
                localEntries.filter { e ->
                    val path = e.localPath
                    when {
                        path.isBlank() -> false
                        path.startsWith("content://") -> runCatching {
                            DocumentFile.fromSingleUri(context, Uri.parse(path))?.exists() == true
                        }.getOrDefault(false) ||
                            StorageAccess.realFile(path) != null
                        else -> File(path).exists()
                    }
                }
            }
            val normalized = graph.downloadHistory.backfillDurations(entriesWithFile)
            val result = PlaylistMatcher.match(items, normalized)

            // يُحفظ الرابط للمجلّد إن طابق نصف ملفات القرص على الأقل
            val matchedFraction = if (normalized.isEmpty()) 0.0
            else result.matchedCount.toDouble() / normalized.size
            // For example, 6 matches out of 10 files on disk gives 0.6, so the URL is saved and
            // later calls start from it. With no files on disk the fraction is 0.0, so nothing is
            // saved.
            if (matchedFraction >= 0.5) {
                settings.saveFolderPlaylistUrl(folderName, links)
            }

            // Only MISSING matches become missing items, each keeping its playlist index. All
            // other matches stay available through allMatches.
            val missing = result.matches
                .filter { m -> m.matchType == PlaylistMatcher.MatchType.MISSING }
                .map { m -> MissingItem(playlistIndex = m.index, item = m.item) }
            MissingCheckOutcome(
                totalPlaylist = items.size,
                missingItems = missing,
                allMatches = result.matches,
                fetchedAtMs = fetchedAtMs
            )
        }
    } catch (e: Throwable) {
        // Cancellation is rethrown so that coroutine cancellation still propagates instead of
        // being reported as an analysis failure.
        if (e is CancellationException) throw e
        FileLog.e("MissingCheck", "فشل فحص الناقص في '$folderName'", e)
        MissingCheckOutcome(error = "تعذر تحليل الرابط")
    }
}
