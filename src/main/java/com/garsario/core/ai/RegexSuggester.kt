package com.garsario.core.ai

import com.garsario.core.naming.ArabicEpisode

/**
 * مُقتَرِح regex محلي واضح: يستخرج أكثر "سياق نصي" شيوعاً حول الأرقام في أسماء الملفات
 * ثم يبني نمطاً بسيطاً بلا دمج عشوائي للنصوص.
 */
object RegexSuggester {

    data class Suggestion(
        val regex: String,
        val explanation: String,
        val sampleMatch: String?,
    )

    fun suggestLocal(fileNames: List<String>): Suggestion {
        val pairs = fileNames.mapNotNull { surrounding(it) }
        if (pairs.isEmpty()) {
            return Suggestion(
                regex = "(\\d+)",
                explanation = "لم يُعثر على نمط واضح؛ التقاط أي رقم.",
                sampleMatch = null,
            )
        }
        /**
         * The non-null assertion holds because pairs was checked non-empty above. On a tie in
         * counts, the first pair met in file order wins.
         */
        val best = pairs.groupingBy { it }.eachCount().maxByOrNull { it.value }!!
        val (pre, post) = best.key
        val regex = escapeLiteral(pre) + "(\\d+)" + escapeLiteral(post)
        val sample = fileNames.firstOrNull { Regex(regex).containsMatchIn(ArabicEpisode.normalizeDigits(it)) }
        return Suggestion(
            regex = regex,
            explanation = "نمط مقترح: نص قبل الرقم = \"$pre\"، وبعده = \"$post\".",
            sampleMatch = sample,
        )
    }

    /** يُرجع (حتى 8 أحرف قبل أول رقم، حتى 8 أحرف بعده) للاسم، أو null إن لم يحوِ رقماً. */
    private fun surrounding(fileName: String): Pair<String, String>? {
        // The extension after the last dot is dropped so digits like "mp4" are never picked.
        // Digits are normalised first so Arabic-Indic numerals match \d.
        val n = ArabicEpisode.normalizeDigits(fileName.substringBeforeLast('.', fileName))
        val m = Regex("\\d+").find(n) ?: return null
        // For "Show - 12 [HD]", pre is "Show - " and post is " [HD]". Each side is clipped to
        // eight characters, so a long title still yields a short pattern.
        val pre = n.substring(0, m.range.first).takeLast(8)
        val post = n.substring(m.range.last + 1).take(8)
        return pre to post
    }

    /**
     * The hyphen is escaped too, so that a literal dash stays literal even inside a character
     * class.
     */
    private val meta = setOf('.', '[', ']', '{', '}', '(', ')', '*', '+', '?', '^', '$', '|', '\\', '-')

    private fun escapeLiteral(s: String): String = buildString {
        for (c in s) {
            if (c in meta) append('\\')
            append(c)
        }
    }
}
