/*
 * Keeps bookmarks as one JSON array in a file under a GarsaRio folder in the public Downloads
 * directory. There is no in-memory cache: each public suspend call runs on the IO dispatcher,
 * reads the whole file again through read(), and writing calls rewrite the whole file. Entries are
 * matched by their ytUrl text.
 */
package com.garsario.data.suggestions

import android.content.Context
import com.garsario.core.FileLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

// ════════════════════════════════════════════════════════════════════════════
// SuggestionsStore — يحفظ/يحمّل ملف الاقتراحات من Downloads/GarsaRio/garsario_bookmarks.json
// ════════════════════════════════════════════════════════════════════════════
class SuggestionsStore(context: Context) {

    /**
     * The folder is created when the store is built. The result of mkdirs() is ignored.
     */
    private val file: File = File(
        android.os.Environment.getExternalStoragePublicDirectory(
            android.os.Environment.DIRECTORY_DOWNLOADS
        ), "GarsaRio"
    ).apply { mkdirs() }.let { File(it, "garsario_bookmarks.json") }

    /** أضف اقتراح إلى الملف (تجاهل إذا كان موجوداً). */
    suspend fun add(b: Bookmark): Unit = withContext(Dispatchers.IO) {
        runCatching {
            val arr = read()
            // لا تكرر
            for (i in 0 until arr.length()) {
                // return@withContext leaves add() without writing when the URL is already stored,
                // so the file stays untouched.
                if (arr.getJSONObject(i).optString("ytUrl") == b.ytUrl) return@withContext
            }
            arr.put(toJson(b))
            // The whole array is written back, indented by two spaces.
            file.writeText(arr.toString(2))
            FileLog.i("Bookmarks", "حُفظ: \"${b.title.take(50)}\"")
        }.onFailure { FileLog.e("Bookmarks", "خطأ في الحفظ: ${it.message}") }
    }

    /** اقرأ كل الاقتراحات. */
    suspend fun loadAll(): List<Bookmark> = withContext(Dispatchers.IO) {
        // Any failure gives an empty list. The inner runCatching drops only an unreadable entry.
        // Sorting compares addedAt as text, newest-looking first.
        runCatching {
            val arr = read()
            (0 until arr.length()).mapNotNull { i ->
                runCatching { fromJson(arr.getJSONObject(i)) }.getOrNull()
            }.sortedByDescending { it.addedAt }
        }.getOrElse { emptyList() }
    }

    /** احذف اقتراح بعنوان URL. */
    suspend fun remove(ytUrl: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val arr = read()
            val newArr = JSONArray()
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                // Every entry with this URL is dropped, duplicates included. With no match, the
                // file is rewritten unchanged.
                if (obj.optString("ytUrl") != ytUrl) newArr.put(obj)
            }
            file.writeText(newArr.toString(2))
        }
    }

    /** هل الرابط مُضاف للاقتراحات؟ */
    suspend fun contains(ytUrl: String): Boolean = withContext(Dispatchers.IO) {
        // A failure here reads as not bookmarked.
        runCatching {
            val arr = read()
            (0 until arr.length()).any { arr.getJSONObject(it).optString("ytUrl") == ytUrl }
        }.getOrDefault(false)
    }

    /**
     * A missing file and unparsable content both become an empty array, so the next add()
     * overwrites unparsable content.
     */
    private fun read(): JSONArray = if (file.exists())
        runCatching { JSONArray(file.readText()) }.getOrElse { JSONArray() }
    else JSONArray()

    private fun toJson(b: Bookmark) = JSONObject().apply {
        put("ytUrl",        b.ytUrl)
        put("title",        b.title)
        put("thumbnailUrl", b.thumbnailUrl)
        put("channelName",  b.channelName)
        put("addedAt",      b.addedAt)
        put("isPlaylist",   b.isPlaylist)
    }

    /**
     * Keys that are absent come back as empty strings, and isPlaylist as false.
     */
    private fun fromJson(j: JSONObject) = Bookmark(
        ytUrl        = j.optString("ytUrl"),
        title        = j.optString("title"),
        thumbnailUrl = j.optString("thumbnailUrl"),
        channelName  = j.optString("channelName"),
        addedAt      = j.optString("addedAt"),
        isPlaylist   = j.optBoolean("isPlaylist"),
    )
}
