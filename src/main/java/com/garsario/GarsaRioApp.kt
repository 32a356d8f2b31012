package com.garsario

import android.app.Application
import androidx.work.Configuration
import coil.ImageLoader
import coil.ImageLoaderFactory
import com.garsario.core.CrashReportingPrefs
import com.garsario.core.FileLog
import com.garsario.core.ffmpeg.FfmpegEngine
import com.garsario.core.model.toUserAds
import com.garsario.data.repo.JobRepository
import com.garsario.work.AutoScanWorker
import com.garsario.work.Notifications
import io.sentry.android.core.SentryAndroid
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

open class GarsaRioApp : Application(), Configuration.Provider, ImageLoaderFactory {

    lateinit var graph: AppGraph
        private set

    lateinit var jobs: JobRepository
        private set

    override fun onCreate() {
        super.onCreate()
        FileLog.init(this)
        installCrashHandler()
        initSentry()

        // The graph must be built before JobRepository, which receives it. Both must exist before
        // the background block below reads them.
        graph = AppGraph(this)
        jobs = JobRepository(this, graph)

        FfmpegEngine.init(this)
        Notifications.ensureChannel(this)

        // Startup work runs off the main thread. SupervisorJob keeps one failing child from
        // cancelling the others. Each step has its own runCatching, so a failure only skips that
        // step.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            // تنظيف الملفات المؤقتة المتراكمة ولقطات JOC الزائدة.
            runCatching { cleanupStaleCacheFiles() }
                .onFailure { FileLog.w("Cleanup", "فشل تنظيف الملفات المؤقتة: ${it.message}") }
            // ترحيل مفتاح الأدمن المشفّر القديم.
            runCatching { graph.settings.migrateLegacyAdminServiceKey() }
                .onFailure { FileLog.e("Migrate", "فشل ترحيل مفتاح الأدمن المشفّر", it) }
            // إعادة جدولة المهام التي توقفت قبل اكتمالها.
            runCatching {
                // Pending jobs are resumed before the export watcher starts, as the comment below
                // requires.
                val n = jobs.resumePending()
                FileLog.i("Resume", "إعادة جدولة المهام غير المكتملة: $n")
            }.onFailure { FileLog.e("Resume", "فشل الاستئناف", it) }
            // المهام المعلّقة اليتيمة من تثبيت سابق تُعرض للاستيراد.
            runCatching {
                val orphaned = jobs.orphanedPendingJobs()
                if (orphaned.isNotEmpty()) {
                    // The value is only set when the list is non-empty, so an empty result leaves
                    // any earlier value in place.
                    graph.pendingJobsImport.value = orphaned
                }
            }.onFailure {
                FileLog.w("Queue", "فشل فحص المهام غير المكتملة من تثبيت سابق: ${it.message}")
            }
            // يبدأ مراقب التصدير بعد الاستئناف.
            jobs.startExportWatcher(graph.backgroundScope)
            // جلب الإعداد البعيد من Supabase.
            runCatching {
                val config = graph.supabase.fetchConfig()
                if (config != null) {
                    graph.remoteConfig.value = config
                }
            }
            // إعلانات المجتمع مع الاقتراحات الجارية محوّلةً إلى إعلانات.
            runCatching {
                val ads = graph.supabase.fetchCommunityAds()
                val suggestions = graph.supabase.fetchActiveSuggestionsAsAds()
                graph.communityAds.value = ads + suggestions.toUserAds()
            }
            graph.analytics.appOpen()
            // جدولة المسح التلقائي: فوراً إن لم يسبق مسح، وإلا عند الحاجة.
            runCatching {
                val last = graph.settings.lastAutoScanEpoch.first()
                // A stored value of 0 means no scan has ever run, so a scan is queued right away.
                if (last == 0L) AutoScanWorker.enqueueNow(this@GarsaRioApp)
                else AutoScanWorker.enqueueIfNeeded(this@GarsaRioApp, last)
            }.onFailure { FileLog.w("AutoScan", "فشل جدولة المسح التلقائي: ${it.message}") }

            // إن وُجدت إدخالات جديدة في ملف السجل العام يُعرض استيرادها.
            val seedRestored = runCatching {
                // If there are new entries in the public JSON, exporting would overwrite them
                // before the user can import them. The export only happens when nothing is
                // waiting. If the count fails, it is treated as false and the export goes ahead.
                val newCount = graph.downloadHistory.publicJsonNewEntryCount()
                if (newCount > 0) graph.pendingPublicImport.value = newCount
                newCount > 0
            }.getOrDefault(false)

            // يُصدَّر السجل العام فقط إن لم يكن هناك استيراد معلّق.
            if (!seedRestored) {
                runCatching { graph.downloadHistory.exportPublicJson() }
            }
        }
    }

    /**
     * يحذف الملفات المؤقتة المتراكمة ولقطات JOC الزائدة عن [MAX_JOC_SNAPSHOTS] (تبقى الأحدث).
     */
    private fun cleanupStaleCacheFiles() {
        // The whole "work" folder under the cache is deleted on every start. Anything left there
        // by a run that did not finish is thrown away before the pending jobs are resumed.
        File(cacheDir, "work").deleteRecursively()
        cacheDir.listFiles { f ->
            f.isFile && (f.name.startsWith("merge_") || f.name.startsWith("vmerge_") ||
                f.name.startsWith("inventory_") || f.name.startsWith("video_inventory_"))
        }?.forEach { it.delete() }
        // Only the newest MAX_JOC_SNAPSHOTS files are kept, sorted by last-modified time. With 25
        // snapshots, the 5 oldest are deleted. A missing folder makes listFiles return null, so
        // nothing is deleted.
        val dir = File(filesDir, "joc_snapshots")
        dir.listFiles { f -> f.isFile }
            ?.sortedByDescending { it.lastModified() }
            ?.drop(MAX_JOC_SNAPSHOTS)
            ?.forEach { it.delete() }
    }

    /**
     * يسجّل الاستثناءات غير الملتقطة في [FileLog] ثم يمرّرها للمعالج السابق.
     */
    private fun installCrashHandler() {
        // The previous handler is captured before the new one is installed. The crash is written
        // to FileLog first and then handed on, so the platform's normal crash handling still runs.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            FileLog.e("CRASH", "تعطّل غير متوقع في الخيط ${thread.name}", throwable)
            previous?.uncaughtException(thread, throwable)
        }
    }

    /**
     * تهيئة Sentry لإرسال الأعطال تلقائياً. مُعطَّلة صامتاً إن كان الـ DSN فارغاً
     * أو إن أطفأ المستخدم ميزة الإرسال.
     */
    private fun initSentry() {
        val dsn = "https://examplePublicKey@o0.ingest.sentry.example/0"
        // Sentry is skipped when the user has turned crash reporting off. This check runs on every
        // start, so changing the preference takes effect on the next launch.
        if (dsn.isBlank() || !CrashReportingPrefs.isEnabled(this)) return
        runCatching {
            // A failure here is caught and logged, so a Sentry problem never stops the app from
            // starting.
            SentryAndroid.init(this) { options ->
                options.dsn = dsn
                options.release = "com.garsario@1.83.2+300"
                options.environment = if (BuildConfig.DEBUG) "debug" else "release"
                // لا تتبّع أداء — أعطال فقط.
                options.tracesSampleRate = 0.0
                // بلا NDK.
                options.isEnableNdk = false
            }
        }.onFailure {
            FileLog.e("Sentry", "فشلت تهيئة Sentry — يكمل التطبيق بدونها", it)
        }
    }

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    /** محمّل صور Coil بعميل OkHttp مع [AppInterceptor]. */
    override fun newImageLoader(): ImageLoader =
        ImageLoader.Builder(this)
            .okHttpClient { OkHttpClient.Builder().addInterceptor(AppInterceptor()).build() }
            .crossfade(true)
            .build()

    companion object {
        private const val MAX_JOC_SNAPSHOTS = 20
    }
}
