package com.garsario.work

import android.content.Context
import android.net.Uri
import android.os.Environment
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.garsario.MainActivity
import com.garsario.GarsaRioApp
import com.garsario.core.FileLog
import com.garsario.core.storage.StorageAccess
import com.garsario.data.history.LibraryIssueDetector
import com.garsario.data.history.LinkUpdate
import com.garsario.data.history.SmartLinkResolver
import kotlinx.coroutines.flow.first
import java.io.File

/**
 * Background library scan, throttled to roughly once per 12 hours by [enqueueIfNeeded].
 * Three phases:
 *   1. **Local scan** — re-import every storage root and every extra SAF folder
 *      configured in settings.
 *   2. **Smart auto-link** — for up to [MAX_LINK_PER_RUN] entries with no videoId, try to
 *      resolve them against YouTube using [SmartLinkResolver]. Folders with two or more
 *      entries are matched as a group (a known playlist URL first), then per-entry
 *      fallback for the rest. Auto-link entries where confidence ≥ 0.75; count
 *      0.25..0.75 as pending manual review.
 *   3. **Library issues** — detect duplicates and incomplete playlists.
 *
 * Network: requires CONNECTED (any). Runs at most once at a time
 * (ExistingWorkPolicy.KEEP).
 */
class AutoScanWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        val g = (applicationContext as GarsaRioApp).graph
        val store = g.downloadHistory
        val resolver = SmartLinkResolver(g.youtubeRepo)
        safeSetForeground(dataSyncForeground(NOTIF_ID, buildNotif("جاري فحص وسائط الجهاز…")))

        // ── Phase 1: local folder re-scan ────────────────────────────────────
        var newFiles = 0
        for (root in storageRoots()) {
            postProgress("مسح: ${root.name}…")
            // Each root is wrapped in runCatching so that one unreadable root does not abort the
            // scan. A failed root adds nothing to newFiles.
            runCatching { newFiles += store.importFolder(root.absolutePath) }
        }
        val extraFolders = g.settings.extraScanFolders.first()
        for (uriStr in extraFolders) {
            postProgress("مسح مجلد إضافي…")
            runCatching { newFiles += store.importFromSaf(Uri.parse(uriStr)) }
        }
        FileLog.i("AutoScan", "المسح: $newFiles ملف جديد")

        // ── Phase 2: smart auto-link ──────────────────────────────────────────
        safeSetForeground(dataSyncForeground(NOTIF_ID, buildNotif("جاري الربط التلقائي بـ YouTube…")))
        // Entries with a blank videoId and ytUrl, not ignored, and not matching
        // looksLikeUnsearchableFilename are taken in loadAll order. At most 80 are taken, so a
        // large backlog is worked through over several runs.
        val allUnlinked = store.loadAll()
            .filter {
                it.videoId.isBlank() && it.ytUrl.isBlank() && !it.ignored &&
                    !SmartLinkResolver.looksLikeUnsearchableFilename(it.title)
            }
            .take(MAX_LINK_PER_RUN)

        var autoLinked = 0
        var pending = 0
        val resolved = mutableSetOf<String>()   // local paths already processed

        // Group by folder.
        val byFolder = allUnlinked
            .groupBy { it.subFolder.trim() }
            .filter { it.key.isNotBlank() }

        for ((folder, entries) in byFolder) {
            // A folder with a single entry falls through to the per-entry pass, because it is
            // never added to resolved here.
            if (entries.size < 2) continue  // loners handled per-entry below

            // Try a known playlist URL first.
            val cached = g.settings.getFolderPlaylistUrl(folder)
            // A failed or null known-playlist lookup falls back to resolveGroup, and if that also
            // fails or returns null the whole folder is skipped. Its entries are not marked
            // resolved, so they are retried one by one below.
            val group = (if (cached != null) {
                runCatching { resolver.resolveKnownPlaylist(folder, entries, cached) }.getOrNull()
            } else null)
                ?: runCatching { resolver.resolveGroup(folder, entries) }.getOrNull()
                ?: continue

            // Cache playlist URL for future runs.
            if (group.playlistUrl.isNotBlank()) {
                g.settings.saveFolderPlaylistUrl(folder, group.playlistUrl)
            }

            val autoMap = mutableMapOf<String, LinkUpdate>()
            for ((le, cand) in group.matchedEntries) {
                // Every matched entry is marked resolved, even one below 0.25, so the per-entry
                // pass never looks up the same file twice.
                resolved.add(le.localPath)
                when {
                    cand.confidence >= AUTO_THRESHOLD -> autoMap[le.localPath] =
                        LinkUpdate(cand.videoId, cand.ytUrl, cand.playlistIndex, group.playlistUrl)
                    // Confidence in [0.25, 0.75) is only counted as pending review and nothing is
                    // written. Below 0.25 the entry is dropped silently.
                    cand.confidence >= 0.25 -> pending++
                }
            }
            // The count comes from what updateLinks reports, not from autoMap.size, so entries it
            // did not update are not counted as linked.
            if (autoMap.isNotEmpty()) autoLinked += store.updateLinks(autoMap).size
        }

        // Handle entries that no folder group resolved.
        val loners = allUnlinked.filter { it.localPath !in resolved }
        for (le in loners) {
            // A failed or null lookup skips the entry without marking it, and it stays unlinked
            // for the next run.
            val cand = runCatching { resolver.resolveEntry(le) }.getOrNull() ?: continue
            resolved.add(le.localPath)
            when {
                cand.confidence >= AUTO_THRESHOLD -> autoLinked +=
                    store.updateLinks(mapOf(le.localPath to LinkUpdate(cand.videoId, cand.ytUrl, cand.playlistIndex))).size
                cand.confidence >= 0.25 -> pending++
            }
        }

        FileLog.i("AutoScan", "ربط تلقائي: $autoLinked · مراجعة: $pending")
        // This timestamp is written after linking and before phase 3, so a failure in issue
        // detection still counts as a completed scan for throttling.
        g.settings.setLastAutoScanEpoch(System.currentTimeMillis())

        // ── Phase 3: smart library insights (duplicates + incomplete playlists) ──
        // Result pushed to [AppGraph.libraryIssues]. Previously dismissed
        // duplicate keys are passed to the detector.
        safeSetForeground(dataSyncForeground(NOTIF_ID, buildNotif("جاري فحص التكرارات والقوائم الناقصة…")))
        // Detection errors are logged and swallowed, so libraryIssues keeps its previous value and
        // the work still reports success.
        runCatching {
            // The store is reloaded rather than reusing the earlier list, so files imported in
            // phase 1 and links written in phase 2 are both visible to the detector.
            val loadedEntries = store.loadAll()
            val dismissed = store.loadDismissedDuplicateKeys()
            val issues = LibraryIssueDetector.detect(loadedEntries, dismissed)
            g.libraryIssues.value = issues
            FileLog.i("AutoScan", "مشكلات المكتبة: ${issues.duplicates.size} تكرار · ${issues.incompletePlaylists.size} قائمة ناقصة")
        }.onFailure { e ->
            FileLog.w("AutoScan", "فشل فحص المشكلات: ${e.message}")
        }

        notifyDone(newFiles, autoLinked, pending)
        return Result.success(
            Data.Builder()
                .putInt("new_files",     newFiles)
                .putInt("auto_linked",   autoLinked)
                .putInt("pending_review", pending)
                .build()
        )
    }

    private fun storageRoots(): List<File> {
        // When the user has granted All Files Access, add the whole primary storage
        // as a root so newly downloaded files outside the 4 default subfolders
        // also get indexed.
        val roots = mutableListOf<File>()
        val primary = Environment.getExternalStorageDirectory()
        val allFiles = StorageAccess.hasAllFiles(applicationContext)
        // With All Files Access the whole primary storage is one root. Otherwise only the four
        // standard subfolders that exist are added, so roots never overlap in that case.
        if (allFiles) roots.add(primary)
        else listOf(
            Environment.DIRECTORY_DOWNLOADS, Environment.DIRECTORY_MUSIC,
            Environment.DIRECTORY_MOVIES, Environment.DIRECTORY_PODCASTS,
        ).forEach { sub -> val f = File(primary, sub); if (f.exists()) roots.add(f) }
        runCatching {
            // Other volumes under /storage, such as SD cards, are scanned too. "emulated" and
            // "self" are skipped because they are views of the primary storage already added
            // above. listFiles may return null when /storage is unreadable, and then no extra
            // roots are added.
            File("/storage").listFiles()
                ?.filter { it.isDirectory && it.name != "emulated" && it.name != "self" }
                ?.forEach {
                    if (allFiles) roots.add(it)
                    else listOf("Download", "Music", "Movies", "Podcasts").forEach { sub ->
                        val s = File(it, sub); if (s.exists() && s.isDirectory) roots.add(s)
                    }
                }
        }
        return roots
    }

    private fun buildNotif(text: String): android.app.Notification {
        Notifications.ensureChannel(applicationContext)
        return NotificationCompat.Builder(applicationContext, "processing")
            .setContentTitle("مسح المكتبة التلقائي")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setProgress(0, 0, true)
            .setContentIntent(MainActivity.openIntent(applicationContext))
            .build()
    }

    private fun postProgress(text: String) {
        // Notification failures, such as missing permission, are ignored so that progress updates
        // never fail the scan.
        runCatching {
            NotificationManagerCompat.from(applicationContext).notify(NOTIF_ID, buildNotif(text))
        }
    }

    private fun notifyDone(newFiles: Int, autoLinked: Int, pending: Int) {
        // If nothing changed, no completion notification is posted.
        if (newFiles == 0 && autoLinked == 0 && pending == 0) return
        Notifications.ensureChannel(applicationContext)
        val lines = buildList {
            if (newFiles > 0)    add("$newFiles ملف جديد أُضيف للمكتبة")
            if (autoLinked > 0)  add("ربط تلقائي: $autoLinked ✓")
            if (pending > 0)     add("$pending يحتاج مراجعة يدوية")
        }
        val n = NotificationCompat.Builder(applicationContext, "completion")
            .setContentTitle("اكتمل مسح المكتبة")
            .setContentText(lines.joinToString(" · "))
            .setStyle(NotificationCompat.BigTextStyle().bigText(lines.joinToString("\n")))
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setAutoCancel(true)
            .setContentIntent(MainActivity.openIntent(applicationContext))
            .build()
        // NOTIF_ID + 1 is used so the completion notice is separate from the ongoing foreground
        // notification and survives when the worker ends.
        runCatching { NotificationManagerCompat.from(applicationContext).notify(NOTIF_ID + 1, n) }
    }

    companion object {
        const val UNIQUE = "auto_scan"
        const val NOTIF_ID = 5700

        private const val AUTO_THRESHOLD = 0.75
        private const val MAX_LINK_PER_RUN = 80

        private const val MIN_INTERVAL_MS = 12L * 60 * 60 * 1000   // 12 hours

        /**
         * Enqueues a scan unless the last auto-scan was less than
         * [MIN_INTERVAL_MS] ago.
         */
        fun enqueueIfNeeded(context: Context, lastEpochMs: Long) {
            val now = System.currentTimeMillis()
            // A lastEpochMs of 0 (never scanned) always passes this check. For example, if the
            // last run was 11 hours ago, 39,600,000 < 43,200,000, so nothing is enqueued.
            if (now - lastEpochMs < MIN_INTERVAL_MS) return
            enqueueNow(context)
        }

        fun enqueueNow(context: Context) {
            val req = OneTimeWorkRequestBuilder<AutoScanWorker>()
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .build()
            WorkManager.getInstance(context)
                .enqueueUniqueWork(UNIQUE, ExistingWorkPolicy.KEEP, req)
        }
    }
}
