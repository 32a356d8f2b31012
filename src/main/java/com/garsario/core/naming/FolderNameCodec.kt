package com.garsario.core.naming

/** Reads a batch sub-folder's name that carries a speed and a bitrate, e.g. "1.25x 32k" or "دروس 1.5x - 48kbps". */
object FolderNameCodec {

    data class Spec(val speed: Float, val bitrateKbps: Int)

    private val speedRe = Regex("(\\d+(?:\\.\\d+)?)\\s*[x×]", RegexOption.IGNORE_CASE)
    private val bitrateRe = Regex("(?<![\\d.])(\\d{1,4})\\s*k(?:bps)?(?![a-z])", RegexOption.IGNORE_CASE)

    /** null when the name lacks either value. */
    fun parse(name: String): Spec? {
        val s = ArabicEpisode.normalizeDigits(name)
        val speed = speedRe.find(s)?.groupValues?.get(1)?.toFloatOrNull()?.takeIf { it > 0f } ?: return null
        val kbps = bitrateRe.find(s)?.groupValues?.get(1)?.toIntOrNull()?.takeIf { it > 0 } ?: return null
        return Spec(speed, kbps)
    }
}
