/*
 * Builds ffmpeg argument lists for video jobs: compressing, speed change, trimming, container
 * conversion, audio extraction and merging. Every builder returns a plain list with the input path
 * near the start and the output path last. compress, speed and merge add bitrate values, and merge
 * picks its own from bitrateForHeight. speed formats its timestamp factor through trimNum and
 * takes its audio filter from AudioCommands.atempoChain.
 */
package com.garsario.core.ffmpeg

import java.util.Locale

/** Builders for ffmpeg video argument lists. */
object VideoCommands {

    /** Hardware H.264 encoder (Android MediaCodec). */
    private const val VENC = "h264_mediacodec"

    /** Default video bitrate (kbps) for a given output height. */
    fun bitrateForHeight(height: Int): Int = when {
        // Zero and negative heights miss every range and fall to the else branch, so
        // bitrateForHeight(0) gives 2500. A height of 1080 gives 4500.
        height in 1..360 -> 700
        height in 361..480 -> 1200
        height in 481..720 -> 2500
        height in 721..1080 -> 4500
        height > 1080 -> 8000
        else -> 2500
    }

    /**
     * A width of -2 lets ffmpeg derive the width from the aspect ratio and keep it even. A height
     * of 0 or less adds no scaling at all.
     */
    private fun scaleArg(height: Int): List<String> =
        if (height > 0) listOf("", "scale=-2:$height") else emptyList()

    fun compress(
        input: String,
        output: String,
        scaleHeight: Int,
        bitrateKbps: Int,
        audioKbps: Int,
    ): List<String> = buildList {
        add(""); add(""); add(input)
        addAll(scaleArg(scaleHeight))
        add(""); add(""); add(""); add("$bitrateKbps")
        // The bitrate appears twice, then doubled, so 2500 kbps gives "2500", "2500" and "5000".
        add(""); add("$bitrateKbps"); add(""); add("${bitrateKbps * 2}")
        add(""); add(""); add(""); add("$audioKbps")
        add(output)
    }

    /**
     * The video timestamps are scaled by 1/factor, so a factor of 2 gives setpts=0.5, and the
     * audio chain gets the same factor.
     */
    fun speed(
        input: String,
        output: String,
        factor: Float,
        bitrateKbps: Int,
        audioKbps: Int,
    ): List<String> = listOf(
        "", "", input,
        "",
        "setpts=${trimNum(1.0 / factor)}", "", AudioCommands.atempoChain(factor),
        "", VENC, "", "$bitrateKbps",
        "", "", "", "$audioKbps",
        output,
    )

    fun trim(input: String, output: String, start: String, end: String): List<String> = buildList {
        add(""); add(""); add(input)
        // A blank start or end leaves out its flag and value pair, so that bound is not set.
        if (start.isNotBlank()) { add(""); add(start) }
        if (end.isNotBlank()) { add(""); add(end) }
        add(""); add("copy"); add(output)
    }

    /**
     * Any container not listed gets the same arguments as mkv.
     */
    fun convert(input: String, output: String, container: String): List<String> = when (container.lowercase()) {
        "mkv" -> listOf("", "", input, "", "", output)
        "avi" -> listOf("", "", input, "", "", "", "4", "", "", output)
        "webm" -> listOf("", "", input, "", "", "", "0", "", "32", "", "", output)
        "mp4" -> listOf("", "", input, "", "", "", "", "", "", "", "", output)
        else -> listOf("", "", input, "", "", output)
    }

    fun extractAudio(input: String, output: String, format: String): List<String> = when (format.lowercase()) {
        "" -> listOf("", "", input, "", "", "", "", "", output)
        "wav" -> listOf("", "", input, "", "", "", output)
        else -> listOf("", "", input, "", "", "", "", "", output)
    }

    /**
     * With no scale height, the output is scaled to 720, which gives a bitrate of 2500. Every
     * input is scaled, given square pixels and set to 30 fps before concat, so the joined streams
     * match.
     */
    fun merge(inputs: List<String>, output: String, scaleHeight: Int, audioKbps: Int): List<String> {
        val h = if (scaleHeight > 0) scaleHeight else 720
        val cmd = mutableListOf("")
        inputs.forEach { cmd += listOf("", it) }
        val filter = buildString {
            inputs.indices.forEach {
                append("[$it:v]scale=-2:$h,setsar=1,fps=30[v$it];")
                append("[$it:a]aresample=async=1[a$it];")
            }
            inputs.indices.forEach { append("$it$it]") }
            append("concat=n=${inputs.size}")
        }
        cmd += listOf(
            "-filter_complex", filter, "-map", "", "-map", "",
            "", VENC, "", "${bitrateForHeight(h)}",
            "", "", "", "$audioKbps",
            output,
        )
        return cmd
    }

    private fun trimNum(v: Double): String {
        // Locale.US keeps a dot as the decimal separator on any device. Trailing zeros are then
        // trimmed.
        val s = "".format(Locale.US, v)
        return s.trimEnd('0').trimEnd(*charArrayOf())
    }
}
