/*
 * Robolectric tests of the player as the screens drive it. Each test writes ffmpeg tones to the
 * temp directory and appends them to the download history before the app launches. It then takes
 * the activity's PlayerViewModel and waits for it to connect before acting. The tests act by
 * tapping visible labels, or by invoking semantics actions such as scroll and set-progress on the
 * activity or on a showing dialog. They check both the view model's state and its media
 * controller.
 */
package com.garsario.ui.player

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.AccessibilityAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.lifecycle.ViewModelProvider
import androidx.media3.common.Player
import com.garsario.AppHarness
import com.garsario.AppHarness.graph
import com.garsario.core.model.HistoryEntry
import com.garsario.ui.tapOn
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The player as the screens drive it: the app under the harness, its PlayerViewModel (the activity's one that
 * AppNav hands to the screens and the mini player) bound to MediaPlaybackService, tones made with ffmpeg.
 */
@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    private lateinit var activity: Activity
    /**
     * Both fields are set by start() and read by every helper after it.
     */
    private lateinit var vm: PlayerViewModel
    /**
     * The label of the pause button, shown while playing.
     */
    private val pause = "إيقاف مؤقت"
    /**
     * The label of the play button, shown while paused.
     */
    private val play = "تشغيل"

    /** A download-history entry over a [seconds]-long tone made with ffmpeg. */
    private fun tone(name: String, seconds: Int): HistoryEntry {
        val f = File(RuntimeEnvironment.getTempDirectory().createIfNotExists("music").toFile(), "$name.mp3")
        val p = ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=frequency=440:duration=$seconds", f.absolutePath).inheritIO().start()
        assertEquals(0, p.waitFor())
        // The title and videoId are both the given name, so a test can look up the row by that
        // text.
        return HistoryEntry(videoId = name, title = name, ytUrl = "https://youtu.be/$name", filename = f.name,
            localPath = f.absolutePath, qualityCode = "a", isAudio = true, downloadedAt = "2026-01-01T00:00:00Z")
    }

    private fun start(vararg history: HistoryEntry) {
        // Appended before launch, so the home screen's first load already includes these entries.
        runBlocking { history.forEach { graph.downloadHistory.append(it) } }
        activity = AppHarness.launch().get()
        // ViewModelProvider on the activity returns its existing instance.
        vm = ViewModelProvider(activity as androidx.activity.ComponentActivity)[PlayerViewModel::class.java]
        AppHarness.idle(5000) { vm.state.value.isConnected }
    }

    /** Starts [entries] as a screen does, and waits until the mini player shows the started one playing. */
    private fun playQueue(entries: List<HistoryEntry>, index: Int = 0) {
        vm.playQueue(entries, index)
        // A positive duration shows the file has been opened.
        AppHarness.idle(5000) { vm.state.value.isPlaying && vm.state.value.durationMs > 0 }
        assertOnScreen(entries[index].title, pause)
    }

    private fun texts() = AppHarness.texts(activity)
    /**
     * A failing check prints every text on screen.
     */
    private fun assertOnScreen(vararg labels: String) = labels.forEach { assertTrue(texts().toString(), it in texts()) }

    private fun nodes(): List<SemanticsNode> {
        fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }
        // A dialog's window is added only while it is showing, so an open sheet's nodes come after
        // the activity's.
        val roots = listOfNotNull(activity.window.decorView, ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView)
        return roots.flatMap { views(it) }.filterIsInstance<ViewRootForTest>().flatMap { all(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    /**
     * last picks the latest node holding the action, which is the dialog's when one is showing;
     * the cast-free result is the action's lambda, and a missing action throws.
     */
    private fun <T : Function<Boolean>> action(key: SemanticsPropertyKey<AccessibilityAction<T>>): T =
        nodes().last { key in it.config }.config[key].action!!

    @Test
    fun aDownloadOnTheHomeScreenPlaysInTheMiniPlayer() {
        val song = tone("song", 60)
        start(song)
        // The recent-activity row lies below the operation cards.
        AppHarness.idle(5000) { runCatching { action(SemanticsActions.ScrollBy)(0f, 5000f) }; AppHarness.settle(); "song" in texts() }
        tapOn(activity, "song")
        AppHarness.idle(5000) { vm.state.value.isPlaying }
        assertEquals(song.localPath, vm.state.value.currentPath)
        assertOnScreen("song", pause, "إغلاق واخفاء المشغل")
    }

    @Test
    fun pauseAndResume() {
        val song = tone("song", 60)
        start(song)
        playQueue(listOf(song))
        tapOn(activity, pause)
        AppHarness.idle(3000) { !vm.state.value.isPlaying }
        // The controller itself is checked too, not only the screen.
        assertFalse(vm.controller()!!.playWhenReady)
        assertOnScreen(play)
        tapOn(activity, play)
        AppHarness.idle(3000) { vm.state.value.isPlaying }
        assertOnScreen(pause)
    }

    @Test
    fun theFullSheetOpensFromTheTitleAndSeeks() {
        val song = tone("song", 60)
        start(song)
        playQueue(listOf(song, tone("two", 30), tone("three", 30)))
        // Tapping the title in the mini player opens the full sheet.
        tapOn(activity, "song")
        assertOnScreen("1 من 3", "١:٠٠", "إرجاع 15 ثانية")  // the duration in the app's Arabic digits
        // Half of the 60-second track is 30 s; the 30 to 35 s window allows for the playback that
        // continues after the seek.
        action(SemanticsActions.SetProgress)(0.5f)
        AppHarness.idle(3000) { vm.controller()!!.currentPosition in 30_000L..35_000L }
        assertTrue(vm.controller()!!.currentPosition in 30_000L..35_000L)
    }

    @Test
    fun nextAndPreviousThroughAQueueOfThree() {
        val queue = listOf(tone("one", 30), tone("two", 40), tone("three", 50))
        start(*queue.toTypedArray())
        // Starts at index 1, the 40-second tone.
        playQueue(queue, 1)
        tapOn(activity, "التالي")
        // One tap on the first label moves from index 1 to 2.
        AppHarness.idle(3000) { vm.state.value.title == "three" }
        assertOnScreen("three")
        assertEquals(2, vm.state.value.queueIndex)
        tapOn(activity, "سابق")
        // Each tap on this label steps back one place, so two taps go from index 2 to 0.
        tapOn(activity, "سابق")
        AppHarness.idle(3000) { vm.state.value.title == "one" }
        assertOnScreen("one")
        assertEquals(0, vm.state.value.queueIndex)
    }

    @Test
    fun stopHidesTheMiniPlayer() {
        val song = tone("song", 60)
        start(song)
        playQueue(listOf(song))
        tapOn(activity, "إغلاق واخفاء المشغل")
        // Closing the player leaves the controller idle.
        AppHarness.idle(3000) { vm.controller()!!.playbackState == Player.STATE_IDLE }
        assertFalse("song" in texts())
        assertFalse(pause in texts())
    }

    @Test
    fun aMissingFileShowsThePlayersError() {
        val song = tone("song", 60)
        start(song)
        // Appending a suffix gives a path that does not exist.
        vm.play(song.copy(localPath = song.localPath + ".gone"))
        AppHarness.idle(5000) { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("تعذّر تشغيل الملف — قد يكون محذوفاً أو منقولاً", ShadowToast.getTextOfLatestToast())
        // After the failure the play label is shown, not the pause one.
        assertOnScreen(play)
    }
}
