package com.garsario.core.ffmpeg

import com.garsario.core.model.JobParams
import java.util.Locale

/**
 * Builds FFmpeg argument lists WITHOUT the leading "ffmpeg" token.
 *
 * Each single-input op returns a command whose last element is the output path. The
 * one multi-input op ([merge]) combines several inputs into one output.
 */
object AudioCommands {

    /** Convert/compress to the target codec+bitrate (the export encoder). */
    fun convertOrCompress(input: String, output: String, bitrateKbps: Int): List<String> = listOf(
        "-y", "-i", input, "-vn",
        "-c:a", "libmp3lame", "-b:a", "${bitrateKbps}k",
        output,
    )

    /** Change playback speed. atempo accepts 0.5..2.0 per stage, so chain for >2x. */
    fun speed(input: String, output: String, factor: Float, bitrateKbps: Int): List<String> = listOf(
        "-y", "-i", input,
        "-filter:a", atempoChain(factor),
        "-vn", "-c:a", "libmp3lame", "-b:a", "${bitrateKbps}k",
        output,
    )

    /** Split into fixed-length parts: outputPattern like "out_%03d.mp3". */
    fun split(input: String, outputPattern: String, segmentSeconds: Int): List<String> = listOf(
        "-y", "-i", input,
        "-f", "segment", "-segment_time", segmentSeconds.toString(),
        "-c", "copy", "-reset_timestamps", "1",
        outputPattern,
    )

    /** Silence-removal af-chain only (for in-pipeline use). */
    fun silenceFilter(thresholdDb: Int, minSec: Float): String {
        val t = "${thresholdDb}dB"
        // Through trimNum, 0.5f gives "0.5", so the filter string never gets a locale comma or
        // trailing zeros.
        val d = trimNum(minSec.toDouble())
        return "silenceremove=start_periods=1:start_threshold=$t:start_silence=$d" +
            ":stop_periods=-1:stop_threshold=$t:stop_duration=$d"
    }

    /** Loudness-normalize af-chain only (for in-pipeline use). */
    fun loudnormFilter(lufs: Int): String = "loudnorm=I=$lufs:TP=-1.5:LRA=11"

    /** Remove silent passages (both ends, and in the middle). */
    fun silenceRemove(input: String, output: String, thresholdDb: Int, minSec: Float, bitrateKbps: Int): List<String> = listOf(
        "-y", "-i", input, "-vn",
        "-filter:a", silenceFilter(thresholdDb, minSec),
        "-c:a", "libmp3lame", "-b:a", "${bitrateKbps}k",
        output,
    )

    /** EBU R128 loudness normalization (single pass; targets roughly [lufs] LUFS). */
    fun loudnorm(input: String, output: String, lufs: Int, bitrateKbps: Int): List<String> = listOf(
        "-y", "-i", input, "-vn",
        "-filter:a", loudnormFilter(lufs),
        "-c:a", "libmp3lame", "-b:a", "${bitrateKbps}k",
        output,
    )

    /**
     * Concatenate N inputs with an optional gap (seconds of apad) between them.
     * The concat result is encoded to the target bitrate.
     */
    fun merge(inputs: List<String>, output: String, gapSec: Float, bitrateKbps: Int): List<String> {
        val args = mutableListOf("-y")
        // Input order sets the stream indices [i:a] used in the filter below.
        inputs.forEach { args += listOf("-i", it) }
        val n = inputs.size

        val filter = StringBuilder()
        val streams = mutableListOf<String>()
        inputs.forEachIndexed { i, _ ->
            if (gapSec > 0f && i < n - 1) {
                val label = "a$i"
                filter.append("[$i:a]apad=pad_dur=${trimNum(gapSec.toDouble())}[$label];")
                streams += "[$label]"
            } else {
                streams += "[$i:a]"
            }
        }
        // Labels are joined with no separator directly before concat, which takes them as its n
        // inputs.
        filter.append(streams.joinToString(""))
        filter.append("concat=n=$n:v=0:a=1[out]")

        args += listOf(
            "-filter_complex", filter.toString(),
            "-map", "[out]",
            "-c:a", "libmp3lame", "-b:a", "${bitrateKbps}k",
            output,
        )
        return args
    }

    /**
     * The export af-chain for [params.pipeline] combined into one -af filter string, or
     * null if no stage is enabled. Order: speed → silenceremove → loudnorm.
     */
    fun pipelineFilter(params: JobParams): String? {
        val p = params.pipeline
        val f = mutableListOf<String>()
        // A factor of exactly 1 adds no atempo stage.
        if (p.changeSpeed && params.speedFactor != 1f) f += atempoChain(params.speedFactor)
        if (p.removeSilence) f += silenceFilter(params.silenceThresholdDb, params.minSilenceSec)
        if (p.loudness) f += loudnormFilter(params.loudnessLufs())
        // A comma chains the filters in order, so speed runs before silence removal and loudness.
        return if (f.isEmpty()) null else f.joinToString(",")
    }

    /**
     * Combined single-step export: input -> output applying every selected stage
     * (order: speed → silence removal → loudness).
     */
    fun pipeline(input: String, output: String, params: JobParams): List<String> {
        val args = mutableListOf("-y", "-i", input, "-vn")
        val afc = pipelineFilter(params)
        // With no stage enabled this is a plain re-encode at the target bitrate.
        if (afc != null) args += listOf("-filter:a", afc)
        args += listOf("-c:a", "libmp3lame", "-b:a", "${params.bitrateKbps}k", output)
        return args
    }

    /** Chain atempo filters so large factors stay within the 0.5..2.0 per-stage range. */
    fun atempoChain(factor: Float): String {
        // Zero, a negative value or NaN throws IllegalArgumentException.
        require(factor > 0f) { "speed factor must be positive" }
        val parts = mutableListOf<String>()
        var f = factor.toDouble()
        // Halve down into the 0.5..2.0 range. For example, 5.0 gives
        // "atempo=2.0,atempo=2.0,atempo=1.25".
        while (f > 2.0) { parts += "atempo=2.0"; f /= 2.0 }
        // Double up from below. For example, 0.2 gives "atempo=0.5,atempo=0.5,atempo=0.8".
        while (f < 0.5) { parts += "atempo=0.5"; f /= 0.5 }
        parts += "atempo=${trimNum(f)}"
        return parts.joinToString(",")
    }

    /** Format a number without trailing zeros, English decimal point (filter-safe). */
    private fun trimNum(v: Double): String =
        String.format(Locale.US, "%.4f", v).trimEnd('0').trimEnd('.')
}
