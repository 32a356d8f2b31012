package com.garsario.ui.merge

import android.os.Environment
import android.provider.DocumentsContract
import com.garsario.AppHarness
import com.garsario.GarsaRioApp
import com.garsario.stubs.DocumentsStandIn
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MergeViewModelTest {
    private val app get() = RuntimeEnvironment.getApplication() as GarsaRioApp

    private fun make(f: File, vararg lavfi: String) = f.also {
        it.parentFile!!.mkdirs()
        val p = ProcessBuilder(listOf("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i") + lavfi + it.path).inheritIO().start()
        assertEquals(0, p.waitFor())
    }

    private fun docUri(f: File) = DocumentsContract.buildDocumentUri(DocumentsStandIn.AUTHORITY,
        "primary:" + f.relativeTo(Environment.getExternalStorageDirectory()).path)

    /** A picture and a 3 s tone, picked as the screen picks them, give Download/GarsaRio/cover_merged.mp4 as long as the tone. */
    @Test
    fun pictureAndAudioMergeIntoAVideoAsLongAsTheAudio() {
        val dir = File(Environment.getExternalStorageDirectory(), "Pictures/merge")
        val pic = make(File(dir, "cover.png"), "color=c=red:s=64x64", "-frames:v", "1")
        val tone = make(File(dir, "tone.mp3"), "sine=frequency=440:duration=3")
        val vm = MergeViewModel(app)
        vm.setPrimary(docUri(pic), pic.name)
        vm.setAudio(docUri(tone), tone.name)
        vm.merge(app.contentResolver)
        AppHarness.idle(60_000) { !vm.state.value.merging }
        assertNull(vm.state.value.error)
        val out = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "GarsaRio/cover_merged.mp4")
        assertEquals(out.absolutePath, vm.state.value.resultPath)
        assertEquals(3000.0, app.graph.engine.durationMs(out.absolutePath).toDouble(), 300.0)
    }
}
