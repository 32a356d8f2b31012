/*
 * Takes a sequence number and a title from media file names, tidies the titles and plans new
 * zero-padded names. Digits are first normalized through ArabicEpisode. A primary pattern is tried
 * first, then the first number left after tags and brackets are removed. planOrder runs each name
 * through this extraction and numbers the results by their final position.
 */
package com.garsario.core.joc

import com.garsario.core.naming.ArabicEpisode
import java.util.Locale
import kotlin.text.RegexOption

object JocNaming {

    const val TEMP_DIR = ""
    const val CORRUPT_DIR = ""

    private val techTagRe = Regex(
        "",
        RegexOption.IGNORE_CASE
    )

    fun extractSeqAndTitle(nameNoExt: String): Pair<Int?, String> {
        val norm = ArabicEpisode.normalizeDigits(nameNoExt)

        Regex("").find(norm)?.let {
            val n = it.groupValues[1].toIntOrNull()
            val t = it.groupValues[2]
            // A blank captured title falls back to the whole normalized name.
            return n to t.ifBlank { norm }
        }

        // Fallback: take the first number left after removing technical tags.
        val noTech = techTagRe.replace(norm, " ")
        val bracket = noTech.replace(Regex(""), " ").trim()
        val nums = Regex("").findAll(bracket)
            .map { it.value }.toList()
        // With no number found, the sequence is null and the full normalized name is the title.
        if (nums.isEmpty()) return null to norm
        val n = nums[0].toIntOrNull()
        // The title comes from the full normalized name, not from the text with tags removed.
        val t = norm.replaceFirst(nums[0], "").trim()
        return n to t
    }

    fun cleanTitle(raw: String): String {
        var s = raw
        s = s.replace(Regex(""), " ")
        s = s.replace(Regex(""), " - ")
        s = s.replace(Regex(""), " ").trim(*charArrayOf())
        // An empty result becomes a fixed placeholder title.
        return s.ifBlank { "بدون عنوان" }
    }

    /**
     * zpad(7, 3) gives "007". Longer numbers are not cut, so zpad(1234, 3) gives "1234".
     */
    fun zpad(n: Int, width: Int): String = n.toString().padStart(width, '0')

    fun finalName(n: Int, width: Int, title: String, addNumbers: Boolean): String {
        val core = if (addNumbers) "${zpad(n, width)} - ${JocOrganizer.cleanTitle(title)}" else JocOrganizer.cleanTitle(title)
        return core
    }

    /** Plan the full new ordering: numbered (seq asc) then unnumbered (alpha). */
    fun planOrder(names: List<String>): List<Pair<String, String>> {
        /** One planned item; seq is null when no number was found. */
        data class P(val original: String, val seq: Int?, val title: String)

        val items = names.map {
            /**
             * A name without a dot is used whole.
             */
            val (seq, title) = extractSeqAndTitle(it.substringBeforeLast('.', it))
            P(it, seq, title)
        }
        val numbered = items.filter { it.seq != null }.sortedBy { it.seq }
        val unnumbered = items.filter { it.seq == null }
            .sortedBy { it.title.lowercase(Locale.ROOT) }
        val ordered = numbered + unnumbered
        // The width is at least 3, and 1500 files give 4.
        val width = maxOf(3, ordered.size.toString().length)
        // New numbers come from list position, not from the extracted seq, so seqs 5 and 9 become
        // 001 and 002.
        return ordered.mapIndexed { i, it ->
            it.original to "${zpad(i + 1, width)} - ${cleanTitle(it.title)}"
        }
    }
}
