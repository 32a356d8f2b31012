package com.garsario.data.history

import android.content.Context
import android.net.Uri
import android.os.Environment
import androidx.documentfile.provider.DocumentFile
import com.garsario.core.FileLog
import com.garsario.core.storage.StorageAccess
import java.io.File
import kotlin.io.walkTopDown
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * إصلاح مسارات سجلّات المكتبة التي فقدت ملفاتها الفعلية.
 *
 * الإصلاح: نفحص كل سجلّ، ونتحقّق من وجود الملف على القرص (مع
 * `StorageAccess.realFile` لمسارات content://). لكل سجلّ
 * مفقود نبحث عنه بـ **الاسم + الحجم** في ملفات الجهاز، وإذا وُجد نصحّح
 * مساره تلقائياً، أما الذي لم يوجَد فنُبقيه كما هو ونعدّه مفقوداً.
 */
object LibraryPathRepair {

    /**
     * يُرجع عدد السجلّات المفحوصة والمُصلَحة والمفقودة.
     */
    suspend fun repair(context: Context, store: DownloadHistoryStore): RepairResult =
        withContext(Dispatchers.IO) {
            val entries = store.loadAll()
            val broken = entries.filter { !fileReallyExists(context, it.localPath) }

            // Returning early skips the costly disk walk.
            if (broken.isEmpty()) {
                return@withContext RepairResult(checked = entries.size)
            }

            FileLog.i("PathRepair",
                "فحص ${entries.size} ملف — ${broken.size} بحاجة لإصلاح المسار")

            // فهرس: الاسم+الحجم → مسار ملف فعلي على القرص
            val diskIndex = buildOnDiskIndex()

            var repaired = 0
            var stillMissing = 0

            for (entry in broken) {
                // Must match the key format built in buildOnDiskIndex, e.g. "song.mp3:4096000"; a
                // matching name with a different size is not treated as the same file.
                val key = "${entry.filename}:${entry.sizeBytes}"
                val newFile = diskIndex[key]
                if (newFile != null) {
                    // وجدنا الملف بمسار جديد — حدّث مساره في السجلّ
                    val newSubFolder = newFile.parentFile?.name ?: entry.subFolder
                    val replaced = store.repairPath(entry.localPath, newFile.absolutePath, newSubFolder)
                    // A zero count from repairPath means nothing was updated, so the entry still
                    // counts as missing.
                    if (replaced > 0) repaired++ else stillMissing++
                } else {
                    stillMissing++
                }
            }

            if (repaired > 0) {
                // أعد تصدير JSON العام ليعكس المسارات الجديدة
                store.exportPublicJson()
            }

            FileLog.i("PathRepair",
                "النتيجة: أُصلح $repaired · ما زال مفقوداً $stillMissing")

            RepairResult(checked = entries.size, repaired = repaired, stillMissing = stillMissing)
        }

    /// هل الملف موجود فعلاً على القرص؟ يُعالج content:// و absolute path.
    private fun fileReallyExists(context: Context, localPath: String): Boolean {
        if (localPath.isBlank()) return false

        if (localPath.startsWith("content://")) {
            // Any exception while parsing or querying the URI counts as missing.
            val docExists = runCatching {
                val doc = DocumentFile
                    .fromSingleUri(context, Uri.parse(localPath))
                doc?.exists() == true
            }.getOrDefault(false)
            if (docExists) return true
            // If DocumentFile does not confirm it, the path still counts as present when
            // StorageAccess resolves it to a real file.
            return StorageAccess.realFile(localPath) != null
        }

        return runCatching {
            File(localPath).exists()
        }.getOrDefault(false)
    }

    /// يبني فهرساً لكل الملفات في المجلدات الشائعة على الجهاز:
    /// "الاسم:الحجم" → File
    private fun buildOnDiskIndex(): Map<String, File> {
        val index = mutableMapOf<String, File>()
        val roots = mutableListOf<File>()

        val extRoot = Environment.getExternalStorageDirectory()
        listOf(
            Environment.DIRECTORY_DOWNLOADS,
            Environment.DIRECTORY_MUSIC,
            Environment.DIRECTORY_MOVIES,
            Environment.DIRECTORY_PODCASTS,
        ).forEach { sub ->
            val d = File(extRoot, sub)
            if (d.exists()) roots += d
        }

        // بطاقة SD / تخزين ثانوي
        runCatching {
            // listFiles returns null when /storage is unreadable. "emulated" and "self" are
            // skipped, and the primary storage folders are added above.
            File("/storage").listFiles()
                ?.filter { it.isDirectory && it.name != "emulated" && it.name != "self" }
                ?.forEach { card ->
                    listOf("Download", "Music", "Movies", "Podcasts").forEach { sub ->
                        val d = File(card, sub)
                        if (d.exists() && d.isDirectory) roots += d
                    }
                }
        }

        roots.forEach { root ->
            runCatching {
                // A failure in one root only stops that root's walk; other roots still index. When
                // two files share name and size, the one visited last wins.
                root.walkTopDown()
                    .filter { it.isFile }
                    .forEach { f ->
                        index["${f.name}:${f.length()}"] = f
                    }
            }
        }

        return index
    }
}
