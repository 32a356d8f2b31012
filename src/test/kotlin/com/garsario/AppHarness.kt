package com.garsario

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import android.provider.DocumentsContract
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.media3.session.MediaSessionService
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.garsario.core.CrashReportingPrefs
import com.garsario.core.ai.AiClient
import com.garsario.core.remote.RemoteKeys
import com.garsario.data.db.AppDatabase
import com.garsario.data.prefs.SettingsStore
import com.garsario.stubs.AndroidKeyStoreStandIn
import com.garsario.stubs.DocumentsStandIn
import com.garsario.stubs.GoogleSignInStandIn
import com.garsario.work.MediaPlaybackService
import java.io.File
import java.time.Duration
import kotlin.concurrent.thread
import kotlin.coroutines.ContinuationInterceptor
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import stubs.ai.AiStandIn
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.robolectric.shadows.ShadowServiceManager
import stubs.supabase.SupabaseStandIn
import stubs.youtube.YoutubeStandIn

/**
 * Runs the app here as a user would: starts the stand-ins of stubs/, points the app's keys and settings
 * at them before the app starts ([HarnessApp], the application of every Robolectric test through
 * robolectric.properties), launches MainActivity, reads the texts on screen and saves screenshots under
 * target/screenshots. Screenshots need @GraphicsMode(NATIVE) on the test class.
 */
object AppHarness {
    const val ANON_KEY = "stand-in-anon-key"

    /** The Supabase stand-in, started once per test JVM. */
    val supabase: SupabaseStandIn by lazy { SupabaseStandIn(ANON_KEY) }
    /** The cloud AI providers' stand-in; AiClient calls it in place of their hosts. */
    val ai: AiStandIn by lazy { AiStandIn() }

    /** The YouTube services' stand-in (analysis server, YouTube, Piped, yt-dlp), started once per test JVM. */
    val youtube: YoutubeStandIn by lazy { YoutubeStandIn() }

    /**
     * Before the app's onCreate: Supabase at the stand-in, no crash reports, the key store stand-in, shared
     * storage as a phone has it with its documents provider, WorkManager on a test executor.
     */
    fun pointAtStandIns(app: Application) {
        val storage = RuntimeEnvironment.getTempDirectory().createIfNotExists("external")
        ShadowEnvironment.setExternalStorageDirectory(storage)
        ShadowEnvironment.addExternalDir(storage.toString())
        RemoteKeys.supabaseUrl = supabase.url
        RemoteKeys.supabaseAnonKey = ANON_KEY
        AiClient.host = ai.url
        CrashReportingPrefs.setEnabled(app, false)
        AndroidKeyStoreStandIn.install()
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        allowPatch
        shadowOf(app.packageManager).addOrUpdateService(ServiceInfo().apply { packageName = app.packageName; name = GoogleSignInStandIn::class.java.name
            metaData = Bundle().apply { putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", name) } })
        Robolectric.buildContentProvider(DocumentsStandIn::class.java).create(DocumentsStandIn.providerInfo())
        // Listed as a documents provider too, so DocumentsContract.isDocumentUri (DocumentFile.fromTreeUri of a sub-folder) answers as on a phone.
        val docs = ComponentName(app, DocumentsStandIn::class.java)
        shadowOf(app.packageManager).apply { addProviderIfNotPresent(docs).authority = DocumentsStandIn.AUTHORITY; addIntentFilterForProvider(docs, IntentFilter(DocumentsContract.PROVIDER_INTERFACE)) }
        RemoteKeys.youtubeBaseUrl = youtube.url; RemoteKeys.pipedApiUrl = youtube.url
        app.applicationInfo.nativeLibraryDir = youtube.ytDlpDir.path
        runBlocking { SettingsStore(app).setYoutubeApiUrl(youtube.url) }
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    /** Android's HttpURLConnection sends PATCH (the Supabase updates); the host JDK's refuses it, so its method list gets it. */
    private val allowPatch by lazy {
        val unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as sun.misc.Unsafe
        val f = java.net.HttpURLConnection::class.java.getDeclaredField("methods")
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        (unsafe.getObject(unsafe.staticFieldBase(f), unsafe.staticFieldOffset(f)) as Array<String>).let { if ("PATCH" !in it) it[it.indexOf("TRACE")] = "PATCH" }
    }

    val graph: AppGraph get() = (RuntimeEnvironment.getApplication() as GarsaRioApp).graph

    private var playback: ServiceController<MediaPlaybackService>? = null

    /** Launches MainActivity (with [intent] when given) through create, start, resume and window focus. */
    fun launch(intent: Intent? = null): ActivityController<MainActivity> {
        connectPlaybackService()
        return (if (intent == null) Robolectric.buildActivity(MainActivity::class.java) else Robolectric.buildActivity(MainActivity::class.java, intent))
            .setup().windowFocusChanged(true).also { settle() }
    }

    /** Binding MediaPlaybackService reaches the running service, as on a device (the player connects to it). */
    private fun connectPlaybackService() {
        val app = RuntimeEnvironment.getApplication()
        val component = ComponentName(app, MediaPlaybackService::class.java)
        // One media session at a time: the one of an earlier launch is released first.
        playback?.destroy()
        val service = Robolectric.buildService(MediaPlaybackService::class.java).create().also { playback = it }.get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            component, service.onBind(Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(component)),
        )
    }

    /**
     * Runs a second of the main looper's clock, so Compose's frames and animations finish. A test that
     * starts an animation ends with it: Compose keeps its frame dispatcher across tests, and one left
     * waiting for a frame stalls the next test's screens.
     */
    fun settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /**
     * Runs the main looper, 100 ms of its clock at a time (Compose draws frames and runs its effects
     * there), until [done] holds or [timeoutMs] of real time have passed for work off the main thread.
     */
    fun idle(timeoutMs: Long = 0, done: () -> Boolean = { true }) {
        val end = System.currentTimeMillis() + timeoutMs
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
    }

    /** Texts on screen: every Text and content description of the Compose roots in the activity and its latest dialog. */
    fun texts(activity: Activity): List<String> = roots(activity).flatMap { root ->
        allViews(root).filterIsInstance<ViewRootForTest>().flatMap { collect(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    private fun collect(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
            node.children.flatMap { collect(it) }

    /** Draws the activity and its latest dialog into target/screenshots/[name].png. */
    fun screenshot(activity: Activity, name: String): File {
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width.coerceAtLeast(1), decor.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        roots(activity).forEach { root ->
            val at = IntArray(2).also { root.getLocationOnScreen(it) }
            canvas.save(); canvas.translate(at[0].toFloat(), at[1].toFloat()); root.draw(canvas); canvas.restore()
        }
        return File("target/screenshots/$name.png").apply {
            parentFile!!.mkdirs()
            outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    private fun roots(activity: Activity): List<View> =
        listOfNotNull(activity.window.decorView, ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView)

    private fun allViews(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { allViews(v.getChildAt(it)) } else emptyList()
}

/** The app as it runs under the harness: GarsaRioApp, pointed at the stand-ins first. */
class HarnessApp : GarsaRioApp() {
    override fun onCreate() {
        // One app per process: the previous test's graph stops, so its download watcher leaves the shared settings alone.
        runCatching { last?.graph?.backgroundScope?.cancel() }; last = this
        // Compose's frame dispatcher outlives the test, but the looper reset between tests drops the frame or dispatch it
        // had posted, which leaves it waiting for ever: its queues (the old screens' work) are dropped and it schedules anew.
        val ui = AndroidUiDispatcher.Main[ContinuationInterceptor]
        AndroidUiDispatcher::class.java.declaredFields.forEach { f -> f.isAccessible = true; when (f.name) {
            "scheduledFrameDispatch", "scheduledTrampolineDispatch" -> f.setBoolean(ui, false)
            "toRunTrampolined", "toRunOnFrame" -> (f.get(ui) as MutableList<*>).clear() } }
        // Lifecycle's shared AndroidViewModelFactory would hand view models the previous test's application.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // The database is one per process too (a singleton over the first test's file): each test starts with it empty.
        thread { AppDatabase.get(this).clearAllTables() }.join()
        AppHarness.pointAtStandIns(this)
        super.onCreate()
    }

    /**
     * At the test's end: a settings write that a view model started on the main thread runs its DataStore update there,
     * holding the store (one per process) until it does; the looper reset after the test would drop it and leave the
     * next test's settings locked. The main looper runs until it has been quiet a moment (at most 3 s).
     */
    override fun onTerminate() {
        val end = System.currentTimeMillis() + 3000
        var quiet = 0
        while (quiet < 5 && System.currentTimeMillis() < end) {
            val looper = shadowOf(Looper.getMainLooper())
            if (looper.isIdle) quiet++ else { quiet = 0; runCatching { looper.idle() } }
            Thread.sleep(20)
        }
        super.onTerminate()
    }

    private companion object { var last: HarnessApp? = null }
}
