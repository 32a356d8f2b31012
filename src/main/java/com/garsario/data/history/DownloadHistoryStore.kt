package com.garsario.data.history

import android.content.Context
import android.net.Uri
import android.os.Environment
import androidx.documentfile.provider.DocumentFile
import com.garsario.core.FileLog
import com.garsario.core.MediaProbe
import com.garsario.core.model.HistoryEntry
import com.garsario.core.model.LinkCandidate
import com.garsario.core.storage.StorageAccess
import com.garsario.data.db.AppDatabase
import com.garsario.data.db.HistoryDao
import com.garsario.data.db.HistoryEntryEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLDecoder
import java.time.Instant
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * سجل التحميلات — يحفظ في Room DB الداخلي (مخفي عن المستخدم).
 *
 * للمستخدم: ملف garsario_history.json في Download/GarsaRio/ (يمكن تصديره/استيراده يدوياً).
 * ← نكتب فيه بعد مسح المجلدات وتحديث المسارات، ونقرؤه عند الهجرة أو الاستيراد.
 *
 * الهجرة التلقائية: إذا كانت الـ DB فارغة يُقرأ garsario_history.json ويُضاف للـ DB.
 */
class DownloadHistoryStore(context: Context) {

    private val ctx = context.applicationContext
    private val dao = AppDatabase.get(ctx).historyDao()
    private val dismissedDuplicateDao = AppDatabase.get(ctx).dismissedDuplicateDao()

    /** تم تنفيذ الهجرة الأولية في هذه الجلسة */
    private val migrated = AtomicBoolean(false)

    /** قراءة سجل "استثناءات التكرار" المحفوظة — مجموعات نُبّه لها سابقاً ثم أُهملت. */
    suspend fun loadDismissedDuplicateKeys(): Set<String> = withContext(Dispatchers.IO) {
        dismissedDuplicateDao.loadAllKeys().toSet()
    }

    /** يُسجّل كل زوج من المسارات ضمن المجموعة كتكرار مُستبعَد. */
    suspend fun dismissDuplicateGroup(paths: List<String>) {
        withContext(Dispatchers.IO) {
            // A group of n paths records n(n-1)/2 pairs, so four paths give six.
            for (i in paths.indices) {
                for (j in i + 1 until paths.size) {
                    dismissedDuplicateDao.dismiss(LibraryIssueDetector.duplicatePairKey(paths[i], paths[j]))
                }
            }
        }
    }

    // ─── الهجرة من JSON إلى Room ──────────────────────────────────────────────

    /** يُهاجر سجل التحميلات من JSON القديم (فقط في حالة الـ DB الفارغ). */
    private suspend fun migrateIfNeeded() {
        // getAndSet makes the migration run at most once per store instance, even when several
        // suspend callers race; the flag is set before the work, so a failed attempt is not
        // retried in this session.
        if (migrated.getAndSet(true)) return
        withContext(Dispatchers.IO) {
            runCatching {
            // Migration only seeds an empty database, so a JSON file is never merged on top of
            // existing rows here; merging is importPublicJson's job.
            if (dao.count() > 0) return@runCatching   // الـ DB غير فارغ — لا حاجة للهجرة
            val arr = readPublicJsonArray() ?: return@runCatching
            // Each element is converted on its own so one malformed object is skipped instead of
            // aborting the whole migration.
            val entities = (0 until arr.length()).mapNotNull { i ->
                runCatching { arr.getJSONObject(i).toEntity() }.getOrNull()
            }
            if (entities.isNotEmpty()) {
                dao.insertAll(entities)
                FileLog.i("History", "هجرة: أُضيف ${entities.size} سجل من JSON إلى Room")
            }
            }.onFailure { e ->
            FileLog.w("History", "فشل الهجرة من JSON: ${e.message}")
        }
        }
    }

    /** يُعيد كل السجلات. */
    suspend fun loadAll(): List<HistoryEntry> {
        migrateIfNeeded()
        return withContext(Dispatchers.IO) {
            dao.loadAll().map { it.toModel() }
        }
    }

    /** يُراقب جميع السجلات كـ Flow — يُحدَّث تلقائياً عند تغيير الـ DB. */
    fun observeAll(): Flow<List<HistoryEntry>> =
        dao.observeAll().map { list -> list.map { it.toModel() } }

    /** يُراقب أحدث N سجلات كـ Flow. */
    fun observeRecent(limit: Int): Flow<List<HistoryEntry>> =
        dao.observeRecent(limit).map { list -> list.map { it.toModel() } }

    /** عدد إجمالي السجلات. */
    suspend fun count(): Int = withContext(Dispatchers.IO) { dao.count() }

    /** يتحقق بـ SQL مباشرة — لا تحميل للذاكرة. */
    suspend fun containsVideoId(videoId: String): Boolean {
        // The lambda returns from the function, so a blank id yields false instead of throwing
        // IllegalArgumentException.
        require(videoId.isNotBlank()) { return false }
        migrateIfNeeded()
        return withContext(Dispatchers.IO) {
            dao.countByVideoId(videoId) > 0
        }
    }

    /**
     * يبحث عن سجل بـ ytUrl (SQL مباشر).
     * المُستدعي يستخرج videoId من الرابط قبل الاستدعاء.
     * Matches any row whose URL contains the id, so several rows may qualify.
     */
    suspend fun findByYtUrl(videoId: String): HistoryEntry? {
        // A blank id returns null here instead of throwing, as the inline lambda's return exits
        // the function.
        require(videoId.isNotBlank()) { return null }
        migrateIfNeeded()
        return withContext(Dispatchers.IO) {
            dao.findByYtUrlContaining(videoId)?.toModel()
        }
    }

    /**
     * يبحث عن سجل بعنوان مشابه (Fuzzy Match).
     * يُقسّم العناوين لكلمات ويحسب نسبة التقاطع إلى الاتحاد.
     */
    suspend fun findSimilarTitle(title: String): HistoryEntry? {
        require(title.isNotBlank()) { return null }
        val all = loadAll()
        fun words(s: String) = s.lowercase()
            .replace(Regex("[^a-z0-9\u0600-\u06ff\\s]"), " ")
            .split(Regex("\\s+")).filter { it.length > 1 }.toSet()
        val queryWords = words(title)
        // An empty query set would make every ratio 0, so it returns early.
        if (queryWords.isEmpty()) return null
        return all.firstOrNull { entry ->
            val entryWords = words(entry.title)
            val common = queryWords.intersect(entryWords).size
            // coerceAtLeast guards against division by zero, though a non-empty query already
            // keeps the union at one or more.
            val union = queryWords.union(entryWords).size.coerceAtLeast(1)
            // Jaccard similarity over word sets: e.g. query {a,b,c} and title {b,c,d} share 2 of 4
            // words, 0.5, which passes; 1 of 5, 0.2, does not. The first entry in loadAll order
            // that passes wins, not the best match.
            common.toDouble() / union >= 0.4   // 40% تشابه كفاية
        }
    }

    /** يحذف سجلاً واحداً بمسار الملف. */
    suspend fun deleteEntry(localPath: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching { dao.deleteByPath(localPath) }
    }

    /** يُضيف سجلاً واحداً. */
    suspend fun append(entry: HistoryEntry): Result<Unit> = withContext(Dispatchers.IO) {
        migrateIfNeeded()
        runCatching {
            dao.insert(entry.toEntity())
            // The replace collapses a doubled kasra in the log text into a single one, so the
            // logged line carries one shadda-kasra pair.
            FileLog.i("History", "سُجِِّل: \"${entry.title.take(50)}\"".replace("ِِّ", "ِّ"))
        }.onFailure { e ->
            FileLog.e("History", "خطأ في كتابة السجل: ${e.message}")
        }
    }

    /** يستبدل سجل المسار نفسه بـ [entry]، أو يُضيفه إن لم يوجد. */
    suspend fun upsert(entry: HistoryEntry): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            dao.deleteByPath(entry.localPath)
            dao.insert(entry.toEntity())
        }.onFailure { e -> FileLog.e("History", "خطأ في كتابة السجل: ${e.message}") }
    }

    /**
     * يُرقّم ملف الحلقة بموضعها ("%03d_" في مطلع الاسم) ويجعل وقت تعديله أقدم كلما زاد الموضع.
     * false إن لم يوجد الملف أو كان اسمه صحيحاً أصلاً؛ يرمي إن فشلت إعادة التسمية.
     */
    suspend fun applyEpisodeNumber(entry: HistoryEntry, position: Int, nowMs: Long): Boolean {
        val file = (if (entry.localPath.startsWith("content://")) StorageAccess.realFile(entry.localPath)
            else java.io.File(entry.localPath).takeIf { it.exists() }) ?: return false
        val base = file.nameWithoutExtension.replace(Regex("^\\d{1,4}_"), "")
        val newName = String.format(Locale.US, "%03d_%s%s",
            position, base, if (file.extension.isNotEmpty()) ".${file.extension}" else "")
        if (file.name == newName) return false
        val newFile = java.io.File(file.parentFile!!, newName)
        if (!file.renameTo(newFile)) throw java.io.IOException("فشل: ${file.name}")
        newFile.setLastModified(nowMs - position * 90_000L * 1000L)
        updateFilePath(entry.localPath, newName, newFile.absolutePath)
        return true
    }

    /** يُحدّث مسار ملف محفوظ بعد إعادة التسمية. */
    suspend fun updateFilePath(oldPath: String, newFilename: String, newPath: String): Result<Unit> =
        withContext(Dispatchers.IO) {
            runCatching {
                dao.updateFilePath(oldPath, newFilename, newPath)
            }.onSuccess {
                exportPublicJson()   // تحديث JSON العام بعد نجاح التحديث
            }.onFailure { e ->
                FileLog.e("History", "خطأ في تحديث المسار: ${e.message}")
            }
        }

    /** إصلاح مسار ملف منقول. 0 عند الفشل. */
    suspend fun repairPath(oldPath: String, newPath: String, subFolder: String): Int =
        withContext(Dispatchers.IO) {
            runCatching { dao.repairPath(oldPath, newPath, subFolder) }.getOrDefault(0)
        }

    /** يُلغي روابط المسارات المحدّدة. يُصدّر المكتبة بعد نجاح التعديل. */
    suspend fun clearLinks(paths: List<String>): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            // Each path is cleared separately, so a failure partway leaves earlier paths already
            // cleared and skips the export.
            paths.forEach { dao.updateLink(it, "", "") }
        }.onSuccess { exportPublicJson() }
            .onFailure { FileLog.e("History", "خطأ في إلغاء الربط: ${it.message}") }
    }

    /** يُعلّم أو يُلغي تعليم ملفات كـ"مُهملة" — كلهم دفعة واحدة. */
    suspend fun setIgnored(paths: List<String>, ignored: Boolean): Result<Unit> =
        withContext(Dispatchers.IO) {
            runCatching {
                dao.setIgnored(paths, ignored)
            }.onFailure { e ->
                FileLog.e("History", "خطأ في تحديث الإهمال: ${e.message}")
            }
        }

    suspend fun setLocalFavorite(localPath: String, fav: Boolean): Result<Unit> =
        withContext(Dispatchers.IO) {
            runCatching {
                AppDatabase.get(ctx).favoritesDao().setLocalFavorite(localPath, fav)
            }.onFailure { e ->
                FileLog.e("History", "خطأ في المفضلة: ${e.message}")
            }
        }

    /**
     * يُكمل مدة الملف (بالثواني) للسجلات التي مدتها 0 بفحص الملف واستخراج
     * المدة الحقيقية من الـ metadata، ثم يحفظ التغييرات في الـ DB.
     *
     * يُعيد القائمة المُحدَّثة — لا يستدعي [loadAll] إضافي؛ من يحتاج يُحدِّث الـ state بنفسه.
     */
    suspend fun backfillDurations(entries: List<HistoryEntry>): List<HistoryEntry> =
        withContext(Dispatchers.IO) {
            entries.map { entry ->
                ensureActive()
                if (entry.durationSeconds > 0 || entry.localPath.isBlank()) return@map entry
                val (durationMs, _) = MediaProbe.probe(
                    ctx,
                    entry.localPath,
                    java.io.File(entry.localPath).length().takeIf { it > 0 } ?: entry.sizeBytes
                )
                // Milliseconds are truncated to whole seconds, e.g. 61999 ms becomes 61. A probe
                // that finds no whole second leaves the entry untouched without a database write.
                val probed = durationMs / 1000
                if (probed <= 0) return@map entry
                // A failed write is logged and the probed duration is still returned.
                runCatching { dao.updateDuration(entry.localPath, probed) }
                    .onFailure { if (it is CancellationException) throw it
                        FileLog.w("History", "فشل تحديث مدة الملف: ${it.message}") }
                entry.copy(durationSeconds = probed)
            }
        }

    // ─── تصدير/استيراد JSON ─────────────────────────────────────────────────

    /** مرجع لملف الكتابة باستخدام File API (Android 9 وما قبل). */
    private fun getLegacyPublicJsonFileForWrite(): java.io.File {
        val dir = java.io.File(
            android.os.Environment.getExternalStoragePublicDirectory(
                android.os.Environment.DIRECTORY_DOWNLOADS
            ), "GarsaRio"
        )
        dir.mkdirs()
        return java.io.File(dir, "garsario_history.json")
    }

    /** يبحث عن URI للـ JSON عبر MediaStore (Android 10+). */
    private fun findPublicJsonUri(): android.net.Uri? {
        // Before API 29 MediaStore.Downloads does not exist, so the legacy File path is used
        // instead.
        if (android.os.Build.VERSION.SDK_INT < 29) return null
        val collection = android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI
        val projection = arrayOf(android.provider.MediaStore.Downloads._ID)
        val selection = "${android.provider.MediaStore.Downloads.RELATIVE_PATH} = ? AND " +
            "${android.provider.MediaStore.Downloads.DISPLAY_NAME} = ?"
        val args = arrayOf(
            android.os.Environment.DIRECTORY_DOWNLOADS + "/GarsaRio/",
            "garsario_history.json"
        )
        return runCatching {
            ctx.contentResolver.query(collection, projection, selection, args, null)?.use { c ->
                if (c.moveToFirst()) {
                    val id = c.getLong(c.getColumnIndexOrThrow(android.provider.MediaStore.Downloads._ID))
                    android.content.ContentUris.withAppendedId(collection, id)
                } else null
            }
        }.getOrNull()
    }

    /**
     * يقرأ المحتوى الخام لـ garsario_history.json من الذاكرة العامة.
     * يدعم Android 9 وما قبل (File API) وAndroid 10+ (MediaStore + ContentResolver).
     */
    private fun readPublicJsonArray(): org.json.JSONArray? {
        if (android.os.Build.VERSION.SDK_INT < 29) {
            // Despite the name, this is also the read location on older versions; it creates the
            // folder as a side effect.
            val f = getLegacyPublicJsonFileForWrite()
            if (!f.exists()) return null
            return runCatching { org.json.JSONArray(f.readText()) }.getOrNull()
        } else {
            val uri = findPublicJsonUri() ?: return null
            val text = runCatching {
                ctx.contentResolver.openInputStream(uri)?.use { it.readBytes().toString(Charsets.UTF_8) }
            }.getOrNull() ?: return null
            return runCatching { org.json.JSONArray(text) }.getOrNull()
        }
    }

    /**
     * يكتب قاعدة البيانات كاملةً في ملف JSON في مجلد الذاكرة العامة.
     * يدعم Android 9 وما قبل (File API) وAndroid 10+ (MediaStore).
     */
    suspend fun exportPublicJson(): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            val entries = dao.loadAll()
            // An empty database never overwrites an existing public file, so a fresh or wiped
            // install keeps the previous backup.
            if (entries.isEmpty()) return@runCatching false
            val arr = org.json.JSONArray()
            entries.forEach { arr.put(it.toJsonObject()) }
            val text = arr.toString(2)

            if (android.os.Build.VERSION.SDK_INT < 29) {
                getLegacyPublicJsonFileForWrite().writeText(text)
            } else {
                val resolver = ctx.contentResolver
                // Reuses the existing MediaStore row so repeated exports overwrite one file
                // instead of creating numbered copies.
                val uri = findPublicJsonUri() ?: run {
                    val values = android.content.ContentValues().apply {
                        put(android.provider.MediaStore.Downloads.DISPLAY_NAME, "garsario_history.json")
                        put(android.provider.MediaStore.Downloads.MIME_TYPE, "application/json")
                        put(
                            android.provider.MediaStore.Downloads.RELATIVE_PATH,
                            android.os.Environment.DIRECTORY_DOWNLOADS + "/GarsaRio/"
                        )
                    }
                    resolver.insert(android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                } ?: return@runCatching false
                // Mode "wt" truncates, so a shorter export leaves no trailing bytes from the
                // previous content.
                resolver.openOutputStream(uri, "wt")?.use { it.write(text.toByteArray(Charsets.UTF_8)) }
                    ?: return@runCatching false
            }
            true
        }.getOrDefault(false)
    }

    /**
     * يعدّ كم سجلاً في JSON ليس موجوداً في Room (بعد مقارنة مسارات الملفات).
     */
    suspend fun publicJsonNewEntryCount(): Int = withContext(Dispatchers.IO) {
        runCatching {
            val arr = readPublicJsonArray() ?: return@runCatching 0
            val existing = dao.loadAll().map { it.localPath }.toSet()
            var newCount = 0
            for (i in 0 until arr.length()) {
                val lp = arr.getJSONObject(i).optString("localPath")
                // Entries without a localPath are never counted as new.
                if (lp.isNotBlank() && lp !in existing) newCount++
            }
            newCount
        }.getOrDefault(0)
    }

    /**
     * يقرأ garsario_history.json ويستعيد كل من فقد **روابط يوتيوب** أو **ملفات محلية**.
     * الأولوية الأولى: إعادة إضافة السجلات الكاملة (بروابط) للملفات التي لا وجود لها.
     * الأولوية الثانية: تحديث روابط السجلات الموجودة في Room بروابط من الـ JSON.
     * يُعيد العدد الإجمالي (ملفات مُضافة + روابط مُحدَّثة).
     */
    suspend fun importPublicJson(): Int = withContext(Dispatchers.IO) {
        runCatching {
            val arr = readPublicJsonArray() ?: return@runCatching 0
            val existing  = dao.loadAll()
            val byPath    = existing.associateBy { it.localPath }
            // Maps each decodable SAF URI to its absolute path, so a file recorded under one form
            // can be matched by the other.
            val byAbsPath = existing
                .mapNotNull { e -> contentUriToAbsPath(e.localPath)?.let { it to e } }
                .toMap()
            // Fallback: match by filename+size for files whose URI changed
            val byNameSize = existing
                .filter { it.filename.isNotBlank() && it.sizeBytes > 0 }
                .associateBy { "${it.filename}_${it.sizeBytes}" }
            val toInsert  = mutableListOf<HistoryEntryEntity>()
            var linksRestored = 0
            for (i in 0 until arr.length()) {
                val j = arr.getJSONObject(i)
                val e = j.toEntity()
                val jsonYtUrl    = j.optString("ytUrl")
                val jsonVideoId  = j.optString("videoId")
                // Linkless JSON records can only add missing rows; they are never used to update
                // existing ones.
                if (jsonYtUrl.isBlank() && jsonVideoId.isBlank()) {
                    // No link but record may be missing — still import to restore other fields
                    if (!byPath.containsKey(e.localPath) && !byAbsPath.containsKey(e.localPath) &&
                        contentUriToAbsPath(e.localPath)?.let { abs -> byPath[abs] ?: byAbsPath[abs] } == null &&
                        !byNameSize.containsKey("${e.filename}_${e.sizeBytes}")) {
                        toInsert.add(e)
                    }
                    continue
                }
                // Match by exact SAF URI, then by content:// abs-path, then by filename+size
                val ex = byPath[e.localPath]
                    ?: byAbsPath[e.localPath]
                    ?: contentUriToAbsPath(e.localPath)?.let { abs -> byPath[abs] ?: byAbsPath[abs] }
                    ?: byNameSize["${e.filename}_${e.sizeBytes}"]
                when {
                    ex == null             -> toInsert.add(e)
                    // Existing links are never overwritten; only rows with an empty ytUrl receive
                    // the JSON link.
                    ex.ytUrl.isBlank()     -> { dao.updateLink(ex.localPath, jsonVideoId, jsonYtUrl); linksRestored++ }
                    else                   -> {}
                }
            }
            if (toInsert.isNotEmpty()) dao.insertAll(toInsert)
            FileLog.i("History", "استُعيد من JSON: ${toInsert.size} ملف جديد + $linksRestored رابط يوتيوب")
            // The total mixes two kinds of change: new rows inserted plus existing rows that got a
            // link.
            toInsert.size + linksRestored
        }.getOrElse { e ->
            FileLog.w("History", "importPublicJson failed: ${e.message}")
            0
        }
    }

    /** يحذف السجل بمسار الملف من DB. */
    suspend fun removeByPath(localPath: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching { dao.deleteByPath(localPath) }
            .onFailure { e -> FileLog.e("History", "خطأ في الحذف: ${e.message}") }
    }

    // ─── ربط الملفات بالروابط ────────────────────────────────────────────────

    /**
     * يُطبّق النتائج المؤكَّدة من Auto Link على السجلات في DB.
     * يتجاهل الـ candidates غير المؤكَّدة (confirmed=false).
     * يُعيد مجموعة localPaths التي تم تحديثها.
     */
    suspend fun applyLinkCandidates(candidates: List<LinkCandidate>): Set<String> {
        // Unconfirmed candidates are dropped before any write.
        val toApply = candidates.filter { it.confirmed }
        // associate keeps the last candidate when two share a localPath.
        val updates = toApply.associate { c ->
            // بناء playlistUrl من playlistId
            val plUrl = if (c.playlistId.isNotBlank())
                "https://www.youtube.com/playlist?list=${c.playlistId}"
            else ""
            c.entry.localPath to LinkUpdate(
                videoId    = c.videoId,
                ytUrl      = c.ytUrl,
                playlistIndex = c.playlistIndex,   // 0 إذا لم تُحدَّد
                playlistUrl   = plUrl
            )
        }
        return updateLinks(updates)
    }

    /**
     * يُحدّث روابط السجلات المُحددة في DB (كل الحقول).
     * يُعيد مجموعة localPaths التي تم تحديثها؛ يُصدّر JSON العام إن تغيّر شيء.
     */
    suspend fun updateLinks(updates: Map<String, LinkUpdate>): Set<String> {
        if (updates.isEmpty()) return emptySet()
        val actuallyUpdated = withContext(Dispatchers.IO) { runCatching {
            // Insertion order follows the map's iteration order, so the returned set keeps the
            // caller's order.
            val actuallyUpdated = LinkedHashMap<String, LinkUpdate>()
            updates.forEach { (filePath, update) ->
                val rowsUpdated = dao.updateLink(
                    filePath,
                    update.videoId,
                    update.ytUrl,
                    update.playlistIndex,
                    update.playlistUrl,
                    update.manuallyLinked,
                )
                // A path with no matching row yields zero and is left out; e.g. 3 updates with 1
                // missing path returns 2 paths.
                if (rowsUpdated > 0) {
                    actuallyUpdated[filePath] = update
                }
            }
            val success = actuallyUpdated.keys
            FileLog.i(
                "History",
                "تم تحديث ${success.size} من ${updates.size} رابط يوتيوب" +
                    if (success.size < updates.size) " — بعض المسارات لم تعد موجودة" else "",
            )
            success
        }.getOrElse { error ->
            FileLog.e("History", "خطأ في تحديث الروابط: ${error.message}")
            emptySet()
        } }
        // The JSON is exported only when at least one row changed. This runs outside runCatching,
        // so export errors reach the caller.
        if (actuallyUpdated.isNotEmpty()) {
            exportPublicJson()
        }
        return actuallyUpdated
    }

    /**
     * يستورد السجل من مجلد محدد بـ SAF URI.
     * يُضيف فقط الملفات غير الموجودة في DB. يُعيد عدد الملفات المُضافة.
     */
    suspend fun importFromSaf(treeUri: Uri): Int {
        val count = withContext(Dispatchers.IO) {
            migrateIfNeeded()
            @Suppress("TooGenericExceptionCaught")
            try {
                val root = DocumentFile.fromTreeUri(ctx, treeUri) ?: return@withContext 0
                // The snapshot is taken once, so files added during this scan are not checked
                // against each other.
                val existing = buildExistingPathSet()
                val toInsert = mutableListOf<HistoryEntryEntity>()
                scanDocumentFile(root, existing, toInsert)
                if (toInsert.isNotEmpty()) dao.insertAll(toInsert)
                FileLog.i("History", "مسح المجلد: أُضيف ${toInsert.size} ملف")
                toInsert.size
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                FileLog.e("History", "خطأ في المسح: ${e.message}")
                0
            }
        }
        // The public JSON is refreshed only when rows were actually added.
        if (count > 0) exportPublicJson()
        return count
    }

    // ─── Implementation helpers ───────────────────────────────────────────────

    /** مجموعتا المقارنة للملفات المسجَّلة في DB. */
    private class ExistingFiles(
        val paths:   Set<String>,   // كل URIs والمسارات المطلقة
        val relKeys: Set<String>,   // مفاتيح "subFolder/filename" المطبّعة
    )

    /**
     * يُحوّل SAF document URI إلى مسار مطلق (fallback عند mismatch).
     * مثال: "content://com.android.externalstorage.documents/tree/primary%3ADownload/document/primary%3ADownload%2FGarsaRio"
     *     → "/storage/emulated/0/Download/GarsaRio"
     */
    private fun contentUriToAbsPath(uriStr: String): String? {
        if (!uriStr.startsWith("content://com.android.externalstorage.documents/")) return null
        return runCatching {
            // A tree URI with no "/document/" segment gives an empty part here and returns null
            // rather than guessing a path.
            val documentPart = uriStr.substringAfter("/document/", "")
            if (documentPart.isBlank()) return null
            // The document id is percent-encoded, e.g. "primary%3ADownload%2FGarsaRio" decodes to
            // "primary:Download/GarsaRio".
            val raw = URLDecoder.decode(documentPart, "UTF-8")
            val colon = raw.indexOf(':')
            if (colon < 0) return null
            val type = raw.substring(0, colon)
            val rel  = raw.substring(colon + 1)
            // "primary" maps to the device's main external storage root; any other volume id is
            // placed under /storage/<id>, e.g. "ABCD-1234:Music" becomes
            // "/storage/ABCD-1234/Music".
            when (type) {
                "primary" -> Environment.getExternalStorageDirectory().absolutePath + "/$rel"
                else      -> "/storage/$type/$rel"
            }
        }.getOrNull()
    }

    /**
     * مفتاح مطبّع لمقارنة الملفات عبر إعادة الاستيراد:
     * "مجلدفرعي/اسمالملف" بأحرف صغيرة بدون مسافات زائدة.
     */
    private fun relativePathKey(subFolder: String, filename: String): String =
        "${subFolder.trim().lowercase()}/${filename.trim().lowercase()}"

    /**
     * يبني مجموعتين للمقارنة مع ملفات المجلد:
     *  - paths:   كل URIs والمسارات المطلقة ← تطابق دقيق للمسار.
     *  - relKeys: "subFolder/filename" مطبّعة ← يلتقط الملف الموجود بـ URI مختلف.
     */
    private suspend fun buildExistingPathSet(): ExistingFiles {
        val entries = dao.loadAll()
        val paths   = mutableSetOf<String>()
        val relKeys = mutableSetOf<String>()
        entries.forEach { e ->
            paths  += e.localPath
            // Both the stored URI and its decoded absolute path are registered, so a scan by
            // either form finds the row.
            contentUriToAbsPath(e.localPath)?.let { paths += it }
            // The relative key catches the same file reached through a different URI or root.
            relKeys += relativePathKey(e.subFolder, e.filename)
        }
        return ExistingFiles(paths, relKeys)
    }

    private fun scanDocumentFile(
        dir: DocumentFile,
        existing: ExistingFiles,
        out: MutableList<HistoryEntryEntity>,
    ) {
        dir.listFiles().forEach { file ->
            when {
                file.isDirectory -> scanDocumentFile(file, existing, out)
                file.isFile -> {
                    // Nameless documents are skipped because neither the extension nor the match
                    // key can be built.
                    val name = file.name ?: return@forEach
                    val ext = name.substringAfterLast('.', "").lowercase()
                    if (ext !in MEDIA_EXTENSIONS) return@forEach
                    val uriStr   = file.uri.toString()
                    val absPath  = contentUriToAbsPath(uriStr)
                    // Only the immediate parent folder's name is used, so identically named files
                    // in same-named folders on different branches count as one.
                    val relKey   = relativePathKey(dir.name ?: "", name)
                    if (uriStr in existing.paths)          return@forEach  // URI مطابق
                    if (absPath != null && absPath in existing.paths) return@forEach  // مسار مطلق مطابق
                    if (relKey  in existing.relKeys)   return@forEach  // موجود بـ URI مختلف
                    val isAudio  = ext in AUDIO_EXTENSIONS
                    val sizeBytes = file.length()
                    // A failed probe stores duration 0, which backfillDurations can fill in later.
                    val durationSeconds = runCatching {
                        MediaProbe.probe(ctx, uriStr, sizeBytes).first / 1000
                    }.getOrElse { 0L }
                    out += HistoryEntryEntity(
                        videoId         = "",
                        title           = name.substringBeforeLast('.'),
                        ytUrl           = "",
                        filename        = name,
                        localPath       = uriStr,
                        durationSeconds = durationSeconds,
                        sizeBytes       = sizeBytes,
                        qualityCode     = if (isAudio) "audio" else "video",
                        isAudio         = isAudio,
                        downloadedAt    = Instant.ofEpochMilli(file.lastModified())
                            .toString().replace(".000Z", "Z"),
                        subFolder       = dir.name ?: "",
                        source          = "scan",
                    )
                }
            }
        }
    }

    /**
     * يستورد السجل من مجلد بمسار filesystem.
     * يمسح المجلد بشكل عودي ويُضيف الملفات غير الموجودة في DB.
     */
    suspend fun importFolder(folderPath: String): Int {
        val count = withContext(Dispatchers.IO) {
            migrateIfNeeded()
            @Suppress("TooGenericExceptionCaught")
            try {
                val folder = java.io.File(folderPath)
                // A missing path or a plain file yields 0 without touching the database.
                if (!folder.isDirectory) return@withContext 0
                val existing = buildExistingPathSet()
                val toInsert = folder.walkTopDown()
                    .filter { it.isFile && it.extension.lowercase() in MEDIA_EXTENSIONS }
                    .filter { it.absolutePath !in existing.paths }   // تطابق مسار مطلق دقيق
                    .filter { file ->                                 // تطابق subFolder/filename
                        relativePathKey(file.parentFile?.name ?: "", file.name) !in existing.relKeys
                    }
                    .map { file ->
                        val ext     = file.extension.lowercase()
                        val isAudio = ext in AUDIO_EXTENSIONS
                        val sizeBytes = file.length()
                        val durationSeconds = runCatching {
                            MediaProbe.probe(ctx, file.absolutePath, sizeBytes).first / 1000
                        }.getOrElse { 0L }
                        HistoryEntryEntity(
                            videoId         = "",
                            title           = file.nameWithoutExtension,
                            ytUrl           = "",
                            filename        = file.name,
                            localPath       = file.absolutePath,
                            durationSeconds = durationSeconds,
                            sizeBytes       = sizeBytes,
                            qualityCode     = if (isAudio) "audio" else "video",
                            isAudio         = isAudio,
                            downloadedAt    = Instant.ofEpochMilli(file.lastModified())
                                .toString().replace(".000Z", "Z"),
                            subFolder       = file.parentFile?.name ?: "",
                            source          = "scan",
                        )
                    }
                    .toList()
                if (toInsert.isNotEmpty()) dao.insertAll(toInsert)
                toInsert.size
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                FileLog.e("History", "خطأ في المسح: ${e.message}")
                0
            }
        }
        if (count > 0) exportPublicJson()
        return count
    }

    /** يصدّر قاعدة البيانات إلى JSON في الموقع المُحدَّد. */
    suspend fun exportToJson(outputUri: Uri): Int = withContext(Dispatchers.IO) {
        runCatching {
            val entries = dao.loadAll()
            val arr = JSONArray()
            entries.forEach { arr.put(it.toJsonObject()) }
            // If the provider returns no stream, nothing is written but the entry count is still
            // returned.
            ctx.contentResolver.openOutputStream(outputUri)?.use { it.write(arr.toString(2).toByteArray()) }
            FileLog.i("History", "تصدير: ${entries.size} سجل")
            entries.size
        }.getOrElse { e ->
            FileLog.e("History", "خطأ في التصدير: ${e.message}")
            0
        }
    }

    /** يستورد قاعدة البيانات من ملف JSON، مُتجاهلاً المكررات. */
    suspend fun importFromJson(inputUri: Uri): Int = withContext(Dispatchers.IO) {
        // Migration runs first so the duplicate check also covers rows seeded from the public
        // JSON.
        migrateIfNeeded()
        runCatching {
            val stream = ctx.contentResolver.openInputStream(inputUri) ?: return@runCatching 0
            val text   = stream.bufferedReader().use { it.readText() }
            val arr    = JSONArray(text)
            val existing = dao.loadAll().map { it.localPath }.toSet()
            val entities = (0 until arr.length()).mapNotNull { i ->
                runCatching { arr.getJSONObject(i).toEntity() }.getOrNull()
            }.filter { it.localPath !in existing }
            if (entities.isNotEmpty()) dao.insertAll(entities)
            FileLog.i("History", "استيراد JSON: أُضيف ${entities.size} سجل")
            entities.size
        }.getOrElse { e ->
            FileLog.e("History", "خطأ في الاستيراد: ${e.message}")
            0
        }
    }

    // ─── تحويلات بين Entity و JSON ───────────────────────────────────────────

    private fun HistoryEntry.toEntity() = HistoryEntryEntity(
        videoId = videoId, title = title, ytUrl = ytUrl, filename = filename,
        localPath = localPath, durationSeconds = durationSeconds, sizeBytes = sizeBytes,
        qualityCode = qualityCode, isAudio = isAudio, downloadedAt = downloadedAt,
        subFolder = subFolder, source = source,
        isFavorite = isFavorite, ignored = ignored,
        playlistIndex = playlistIndex, playlistUrl = playlistUrl,
        manuallyLinked = manuallyLinked
    )

    internal fun HistoryEntryEntity.toModel() = HistoryEntry(
        videoId = videoId, title = title, ytUrl = ytUrl, filename = filename,
        localPath = localPath, durationSeconds = durationSeconds, sizeBytes = sizeBytes,
        qualityCode = qualityCode, isAudio = isAudio, downloadedAt = downloadedAt,
        subFolder = subFolder, source = source,
        isFavorite = isFavorite, ignored = ignored,
        playlistIndex = playlistIndex, playlistUrl = playlistUrl,
        manuallyLinked = manuallyLinked
    )

    // isFavorite وignored لا تُقرآن من النسخة الاحتياطية العامة
    private fun JSONObject.toEntity(): HistoryEntryEntity = HistoryEntryEntity(
        videoId         = optString("videoId"),
        title           = optString("title"),
        ytUrl           = optString("ytUrl"),
        filename        = optString("filename"),
        localPath       = optString("localPath"),
        durationSeconds = optLong("durationSeconds"),
        sizeBytes       = optLong("sizeBytes"),
        qualityCode     = optString("qualityCode"),
        isAudio         = optBoolean("isAudio"),
        downloadedAt    = optString("downloadedAt"),
        subFolder       = optString("subFolder"),
        source          = optString("source").ifBlank { "youtube" },
        playlistIndex   = optInt("playlistIndex"),     // رقم الأغنية في البلاي ليست
        playlistUrl     = optString("playlistUrl"),    // رابط البلاي ليست المصدر
        manuallyLinked  = optBoolean("manuallyLinked")
    )

    private fun HistoryEntryEntity.toJsonObject(): JSONObject = JSONObject().apply {
        // لا نحفظ: id, isFavorite, ignored
        put("videoId",         videoId)
        put("title",           title)
        put("ytUrl",           ytUrl)
        put("filename",        filename)
        put("localPath",       localPath)
        put("durationSeconds", durationSeconds)
        put("sizeBytes",       sizeBytes)
        put("qualityCode",     qualityCode)
        put("isAudio",         isAudio)
        put("downloadedAt",    downloadedAt)
        put("subFolder",       subFolder)
        put("source",          source)
        put("playlistIndex",   playlistIndex)     // موضع الأغنية (0 = غير معروف)
        put("playlistUrl",     playlistUrl)        // رابط البلاي ليست
        put("manuallyLinked",  manuallyLinked)
    }

    companion object {
        val AUDIO_EXTENSIONS = setOf(
            "mp3", "m4a", "aac", "ogg", "opus", "flac", "wav", "wma"
        )
        /**
         * Every audio extension is also a media extension, so scanning accepts both sets, and
         * AUDIO_EXTENSIONS alone decides the isAudio flag.
         */
        val MEDIA_EXTENSIONS = AUDIO_EXTENSIONS + setOf(
            "mp4", "webm", "mkv", "avi", "mov", "m4v"
        )
    }
}
