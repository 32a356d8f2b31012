package com.garsario.data.repo

import android.content.Context
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.garsario.core.model.DownloadRecord
import com.garsario.core.remote.YoutubeApiClient
import com.garsario.data.prefs.SettingsStore
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * YouTube analysis and downloads. Each download is a WorkManager work tagged [DOWNLOAD_TAG] whose id is
 * its DownloadRecord's uuid; the records (settings) keep what a download needs to be resumed or retried.
 */
class YoutubeRepository(
    context: Context,
    private val api: YoutubeApiClient,
    val settings: SettingsStore,
) {
    private val appContext: Context = context.applicationContext

    /** The download works, finished ones included. */
    fun downloadsFlow(): Flow<List<WorkInfo>> =
        WorkManager.getInstance(appContext).getWorkInfosByTagFlow(DOWNLOAD_TAG)

    /** The stored download records. */
    fun downloadRecordsFlow(): Flow<List<DownloadRecord>> = settings.downloadRecords

    /**
     * Watches the download works against their records for as long as [scope] lives: settles the
     * records of finished works and starts pending records while download slots are free.
     */
    fun startDownloadLifecycleWatcher(scope: CoroutineScope) {
        val inFlight = ConcurrentHashMap.newKeySet<String>()
        val processed = ConcurrentHashMap.newKeySet<String>()
        scope.launch {
            downloadsFlow().combine(downloadRecordsFlow(), ::pairWorkInfoAndRecords)
                .collect(DownloadStateCollector(this@YoutubeRepository, inFlight, scope, processed))
        }
    }

    /**
     * Starts the download of a pending record. The download work (DownloadWorker) comes with the YouTube
     * download job; until then this throws, and the watcher marks the record failed with the message.
     */
    internal suspend fun promoteRecord(rec: DownloadRecord) {
        throw UnsupportedOperationException("التنزيل غير متاح بعد: ${rec.title}")
    }

    companion object {
        const val DOWNLOAD_TAG = "yt_download"
    }
}
