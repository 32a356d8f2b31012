/*
 * Runs FfmpegEngine and the command builders on real media made by the host's ffmpeg binary: a
 * speed change with progress reports, an unreadable input, video metadata written to CSV, and the
 * filter strings the builders produce. Each test gets its own temporary folder, and the engine is
 * initialised with the application before each test.
 */
package com.garsario.core.ffmpeg

import android.app.Application
import android.net.Uri
import com.garsario.core.CsvExporter
import com.garsario.data.db.JobItemEntity
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FfmpegEngineTest {
    @get:Rule val tmp = TemporaryFolder()
    private val engine = FfmpegEngine()

    @Before fun init() = FfmpegEngine.init(RuntimeEnvironment.getApplication())

    /** Makes a test input with ffmpeg's lavfi sources. */
    private fun generate(name: String, vararg args: String): File = File(tmp.root, name).also {
        // -y overwrites, -v error limits output to errors; the output path comes last, after the
        // caller's lavfi arguments, and a nonzero exit fails the test.
        val p = ProcessBuilder(listOf("ffmpeg", "-v", "error", "-y") + args + it.absolutePath).inheritIO().start()
        assertEquals(0, p.waitFor())
    }

    @Test
    fun speedJobRunsFfmpegAndReportsProgress() = runBlocking {
        // A 4 s sine tone, so the measured total is 4000 ms.
        val input = generate("in.wav", "-f", "lavfi", "-i", "sine=frequency=440:duration=4")
        val src = FfmpegEngine.safRead(Uri.fromFile(input).toString())
        val total = engine.durationMs(src)
        val out = File(tmp.root, "out.mp3")
        val progress = mutableListOf<Int>()
        // A factor of 2f halves the length: 4000 ms in, about 2000 ms out, checked within 100 ms
        // below.
        val r = engine.run(AudioCommands.speed(src, out.absolutePath, 2f, 32), total, { progress += it }, {})
        assertTrue(r.success)
        assertEquals(FfmpegFailureKind.NONE, r.kind)
        assertEquals(4000L, total)
        assertEquals(2000.0, engine.durationMs(out.absolutePath).toDouble(), 100.0)
        // However many progress values arrive, each must lie within 0..100.
        assertTrue(progress.isNotEmpty() && progress.all { it in 0..100 })
    }

    @Test
    fun unreadableInputFailsAsCorrupt() = runBlocking {
        val bad = File(tmp.root, "bad.m4a").apply { writeText("not audio") }
        // Text saved under an .m4a name, with a total of 0: the run must fail and be classed as
        // CORRUPT_INPUT.
        val r = engine.run(AudioCommands.convertOrCompress(bad.absolutePath, File(tmp.root, "o.mp3").absolutePath, 32), 0, {}, {})
        assertFalse(r.success)
        assertEquals(FfmpegFailureKind.CORRUPT_INPUT, r.kind)
    }

    @Test
    fun videoCsvListsResolutionFpsAndDuration() {
        // The comma in the name exercises CSV quoting; the clip is 64x48 at 25 fps for 2 s.
        val v = generate("clip,1.mkv", "-f", "lavfi", "-i", "testsrc=size=64x48:rate=25:duration=2", "-c:v", "mpeg4")
        val meta = engine.videoMeta(v.absolutePath)
        assertEquals(FfmpegEngine.VideoMeta(64, 48, "25.0", 2000), meta)
        val item = JobItemEntity(jobId = 1, orderIndex = 0, inputUri = Uri.fromFile(v).toString(), displayName = v.name)
        val csv = CsvExporter.exportVideo(RuntimeEnvironment.getApplication(), engine, listOf(item)) {}.readLines()
        // The name is quoted because of its comma, then come size, frame rate and the duration as
        // hh:mm:ss.
        assertTrue(csv[1], csv[1].startsWith("\"clip,1.mkv\",64x48,25.0,00:00:02,"))
    }

    @Test
    fun commandBuildersChainTempoAndPadMergeGaps() {
        // The product of each chain equals the factor: 2.0 × 2.0 × 1.25 = 5 and 0.5 × 0.8 = 0.4.
        assertEquals("atempo=2.0,atempo=2.0,atempo=1.25", AudioCommands.atempoChain(5f))
        assertEquals("atempo=0.5,atempo=0.8", AudioCommands.atempoChain(0.4f))
        val merge = AudioCommands.merge(listOf("a", "b"), "o.mp3", 1.5f, 64)
        // With two inputs only the first gets the 1.5 s pad, then both are concatenated audio-only
        // (v=0:a=1) into [out].
        assertEquals("[0:a]apad=pad_dur=1.5[a0];[a0][1:a]concat=n=2:v=0:a=1[out]", merge[merge.indexOf("-filter_complex") + 1])
        // A height of 1080 gives 4500.
        assertEquals(4500, VideoCommands.bitrateForHeight(1080))
    }
}
