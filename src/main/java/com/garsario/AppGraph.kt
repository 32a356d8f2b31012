package com.garsario

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import com.garsario.core.FileLog
import com.garsario.core.ai.AiClient
import com.garsario.core.auth.GoogleAuthClient
import com.garsario.core.ffmpeg.FfmpegEngine
import com.garsario.core.model.LibraryIssues
import com.garsario.core.model.UserAd
import com.garsario.core.remote.Analytics
import com.garsario.core.remote.AppRemoteConfig
import com.garsario.core.remote.SupabaseClient
import com.garsario.core.remote.YoutubeApiClient
import com.garsario.data.db.AppDatabase
import com.garsario.data.db.JobDao
import com.garsario.data.prefs.SettingsStore
import com.garsario.data.repo.JobRepository
import com.garsario.data.repo.YoutubeRepository
import com.garsario.data.saf.SafRepository
import com.garsario.work.BackgroundExecutionService
import com.garsario.work.Notifications
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.launch

/**
 * Manual dependency container for the app-wide singletons.
 */
class AppGraph(context: Context) {

    private val appContext: Context = context.applicationContext

    /** حالة المهام الخلفية الحيّة (keyed بـ notifId). */
    data class BackgroundTask(
        val label: String,
        /** Stable per-task id (= its notification id), so cancel targets the right one. */
        val notifId: Int,
        val job: kotlinx.coroutines.Job,
        /** (done, total); null until the task reports progress. */
        val progress: StateFlow<Pair<Int, Int>?>,
    )

    /** Notification ids of the background tasks. */
    object BackgroundNotifIds {
        /**
         * Ids must stay distinct and more than 100 apart from any other notification id, since
         * completion uses id + 100.
         */
        const val DUP_SCAN = 6001
        const val FOLDER_PROBE = 6002
        const val COMPARE = 6003
        const val REGEX_APPLY = 6004
        const val REGEX_AI = 6005
        const val UPLOAD_MEDIA = 6006
        const val SMART_LINK = 6007
        const val LINK_ENTRY = 6008
        const val LINK_FOLDER = 6009
    }

    /** Scope handed to a background task's block; lets it report progress. */
    interface BackgroundTaskScope : CoroutineScope {
        fun setProgress(done: Int, total: Int)
    }

    private val _backgroundTasks = MutableStateFlow<List<BackgroundTask>>(emptyList())
    val backgroundTasks: StateFlow<List<BackgroundTask>> = _backgroundTasks.asStateFlow()

    /** Cancel a running background task by its notification id (no-op if gone). */
    fun cancelBackground(notifId: Int) {
        // Only the Job is cancelled here; the entry and notification are cleared by that task's
        // own finally.
        _backgroundTasks.value.firstOrNull { it.notifId == notifId }?.job?.cancel()
    }

    /**
     * Number of running background tasks. When it drops to zero,
     * BackgroundExecutionService is stopped shortly afterwards if nothing new started.
     */
    private val activeBackgroundCount = java.util.concurrent.atomic.AtomicInteger(0)

    /** Scope tied to app lifetime for background work. */
    val backgroundScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Runs [block] in [backgroundScope] under the given [notifId], replacing any task already
     * running with that id. Shows an ongoing notification while it runs and a completion
     * (or failure) notification afterwards; [deepLinkRoute] is opened from a successful one.
     */
    fun runBackground(
        label: String,
        notifId: Int,
        deepLinkRoute: String? = null,
        block: suspend BackgroundTaskScope.() -> Unit,
    ): Job {
        // A replaced task's finally still runs later, but removes only its own entry and leaves the
        // notification alone while another task with this notifId is listed.
        _backgroundTasks.value.firstOrNull { it.notifId == notifId }?.job?.cancel()
        Notifications.ensureChannel(appContext)
        // Before API 33 posting notifications needs no runtime permission. canNotify is read once
        // per task, so a grant during the run takes effect only for the next task.
        val canNotify = Build.VERSION.SDK_INT < 33 ||
            ContextCompat.checkSelfPermission(appContext, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        // Only the transition from zero to one starts BackgroundExecutionService; later tasks
        // reuse the running service. The count is decremented in the finally below, so each call
        // must reach that finally exactly once.
        if (activeBackgroundCount.getAndIncrement() == 0) {
            BackgroundExecutionService.start(appContext)
        }
        val progressFlow = MutableStateFlow<Pair<Int, Int>?>(null)
        // lateinit lets the task entry hold the Job that is being built; the coroutine body never
        // reads it, so it is always set before use.
        lateinit var job: Job
        job = backgroundScope.launch(start = CoroutineStart.LAZY) {
            // The scope delegates to the launch coroutine, so cancelling the task's Job also
            // cancels work the block starts through it.
            val scope = object : BackgroundTaskScope, CoroutineScope by this@launch {
                override fun setProgress(done: Int, total: Int) {
                    progressFlow.value = done to total
                    // A total of zero would give a determinate bar with no range, so the
                    // indeterminate notification stays up until real progress arrives, although
                    // progressFlow still records the pair.
                    if (canNotify && total > 0) {
                        NotificationManagerCompat.from(appContext).notify(
                            notifId,
                            NotificationCompat.Builder(appContext, "processing")
                                .setContentTitle(label)
                                .setContentText("$done \u0645\u0646 $total")
                                .setSmallIcon(android.R.drawable.stat_sys_download)
                                .setOngoing(true)
                                .setOnlyAlertOnce(true)
                                .setProgress(total, done, false)
                                .setContentIntent(MainActivity.openIntent(appContext))
                                .build(),
                        )
                    }
                }
            }
            var failed = false
            var cancelled = false
            try {
                scope.block()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so it is never reported as a failure; a cancelled task
                // posts no completion notification from finally.
                cancelled = true
                throw e
            } catch (e: Throwable) {
                failed = true
                FileLog.e(
                    "Background",
                    "\u0641\u0634\u0644\u062a \u0645\u0647\u0645\u0629 \u0627\u0644\u062e\u0644\u0641\u064a\u0629 \u00ab$label\u00bb",
                    e,
                )
            } finally {
                // Runs on success, failure and cancellation alike, so a finished task always
                // leaves backgroundTasks and its ongoing notification.
                val self = coroutineContext[Job]
                val remaining = _backgroundTasks.updateAndGet { tasks -> tasks.filter { it.job !== self } }
                if (remaining.none { it.notifId == notifId }) {
                    NotificationManagerCompat.from(appContext).cancel(notifId)
                }
                // Reaching zero only schedules a stop. A task started within the 2000 ms grace
                // period raises the count again, and the delayed check then leaves the service
                // running.
                if (activeBackgroundCount.decrementAndGet() == 0) {
                    // Stop the service only if no new task started during the grace period.
                    backgroundScope.launch {
                        delay(2000L)
                        if (activeBackgroundCount.get() == 0) {
                            BackgroundExecutionService.stop(appContext)
                        }
                    }
                }
                if (canNotify && !cancelled) {
                    val title = (if (failed) "\u0641\u0634\u0644\u062a: " else "\u0627\u0643\u062a\u0645\u0644\u062a: ") + label
                    // The deep link is only attached on success; a failed run still opens the app
                    // with its notifId but without the route.
                    val tapIntent = if (!failed && deepLinkRoute != null) {
                        MainActivity.openIntent(appContext, deepLinkRoute, notifId)
                    } else {
                        MainActivity.openIntent(appContext, notifId = notifId)
                    }
                    // The completion notification uses notifId + 100 so it does not collide with
                    // the ongoing one cancelled just above; for example DUP_SCAN 6001 completes as
                    // 7001, past the range 6001 to 6009.
                    NotificationManagerCompat.from(appContext).notify(
                        notifId + 100,
                        NotificationCompat.Builder(appContext, "completion")
                            .setContentTitle(title)
                            .setSmallIcon(android.R.drawable.stat_sys_download_done)
                            .setAutoCancel(true)
                            .setContentIntent(tapIntent)
                            .build(),
                    )
                }
            }
        }
        // Any entry with the same id is filtered out before appending, so the list holds at most
        // one task per notifId.
        _backgroundTasks.update { tasks ->
            tasks.filter { it.notifId != notifId } +
                BackgroundTask(label, notifId, job, progressFlow.asStateFlow())
        }
        if (canNotify) {
            NotificationManagerCompat.from(appContext).notify(
                notifId,
                NotificationCompat.Builder(appContext, "processing")
                    .setContentTitle(label)
                    .setContentText("\u062c\u0627\u0631\u064d \u0627\u0644\u062a\u0646\u0641\u064a\u0630 \u0641\u064a \u0627\u0644\u062e\u0644\u0641\u064a\u0629\u2026")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .setProgress(0, 0, true)
                    .setContentIntent(MainActivity.openIntent(appContext))
                    .build(),
            )
        }
        // The job is created LAZY and only started here, after it has been added to
        // backgroundTasks; otherwise a block that finishes at once could run its finally filter
        // before the entry exists and leave a stale task in the list.
        job.start()
        return job
    }

    /** Room — job tracking. */
    val dao: JobDao = AppDatabase.get(context).jobDao()

    /** Storage Access Framework repository. */
    val saf: SafRepository = SafRepository(context)

    /** App settings. */
    val settings: SettingsStore = SettingsStore(context)

    /** Embedded FFmpeg engine. */
    val engine: FfmpegEngine = FfmpegEngine()

    /** Cloud AI client. */
    val ai: AiClient = AiClient()

    /** Supabase client. */
    val supabase: SupabaseClient = SupabaseClient()

    /** Google sign-in client. */
    val googleAuth: GoogleAuthClient = GoogleAuthClient()

    /** Basic in-app analytics. */
    val analytics: Analytics = Analytics(context, settings, supabase)

    /** Remote config, seeded with defaults so reads never see null. */
    val remoteConfig: MutableStateFlow<AppRemoteConfig> = MutableStateFlow(AppRemoteConfig())

    /** User-submitted community ads. Empty by default. */
    val communityAds: MutableStateFlow<List<UserAd>> = MutableStateFlow(emptyList())

    /**
     * One shared disk cache for ad media, capped at 200MB with LRU eviction.
     * Lazy: built on first use.
     */
    val adMediaCache: SimpleCache by lazy {
        // 200L keeps the product in Long; 200 * 1024 * 1024 is 209,715,200 bytes. SimpleCache
        // locks its folder, so only one instance per directory may exist, which the lazy single
        // property provides.
        SimpleCache(
            java.io.File(appContext.cacheDir, "ad_media_cache"),
            LeastRecentlyUsedCacheEvictor(200L * 1024 * 1024),
            StandaloneDatabaseProvider(appContext),
        )
    }

    /**
     * Shared URL handoffs, in two buckets:
     *  - [pendingYoutubeUrl] — YouTube links.
     *  - [pendingFacebookUrl] — Facebook links.
     * Both are lists (a shared batch may hold many URLs).
     */
    val pendingYoutubeUrl = MutableStateFlow<List<String>>(emptyList())
    val pendingFacebookUrl = MutableStateFlow<List<String>>(emptyList())

    /** A URL found on the clipboard, offered to the user as a suggestion. */
    val clipboardSuggestion = MutableStateFlow<String?>(null)
    /** Current foreground nav route. */
    val currentRoute = MutableStateFlow<String?>(null)

    /** A pending in-app deep-link destination route. */
    val pendingDeepLinkRoute = MutableStateFlow<String?>(null)

    /** YouTube API client. */
    val youtubeApi: YoutubeApiClient = YoutubeApiClient()

    /** YouTube analysis and downloads. */
    val youtubeRepo: YoutubeRepository = YoutubeRepository(context, youtubeApi, settings)

    /** Download history. */
    val downloadHistory: com.garsario.data.history.DownloadHistoryStore =
        com.garsario.data.history.DownloadHistoryStore(context)

    /** Suggestions store. */
    val suggestionsStore: com.garsario.data.suggestions.SuggestionsStore =
        com.garsario.data.suggestions.SuggestionsStore(context)

    /** Search statistics. */
    val searchStats: com.garsario.data.history.SearchStatsStore =
        com.garsario.data.history.SearchStatsStore(context)

    /** Favorites. */
    val favoritesDao: com.garsario.data.db.FavoritesDao = AppDatabase.get(context).favoritesDao()

    /** Analysis history. */
    val analysisHistoryDao: com.garsario.data.db.AnalysisHistoryDao =
        AppDatabase.get(context).analysisHistoryDao()

    /** Number of items waiting in a pending public import. */
    val pendingPublicImport = MutableStateFlow(0)

    /** Pending jobs-file imports. */
    val pendingJobsImport = MutableStateFlow<List<JobRepository.PendingJobSummary>>(emptyList())

    /** Library issues found by a scan; `null` = nothing to show. */
    val libraryIssues = MutableStateFlow<LibraryIssues?>(null)

    init {
        // The watcher runs in backgroundScope, so it lives as long as this graph.
        youtubeRepo.startDownloadLifecycleWatcher(backgroundScope)
    }
}
