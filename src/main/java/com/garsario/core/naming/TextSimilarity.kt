package com.garsario.core.naming

import java.util.Locale

/**
 * يمنع تداخل الحلقات بنفس العنوان التقريبي.
 */
object TextSimilarity {

    private val ARABIC_STOPS = setOf(
        "في","من","على","إلى","عن","مع","عند","منذ","خلال","بين","بعد","قبل","حتى","كل","بعض",
        "أي","أيا","أن","إن","لأن","لكن","ولكن","لكي","كي","إذا","لو","لولا","إلا","حتى","ثم",
        "أو","بل","لا","ما","لم","لن","قد","هو","هي","هم","هن","هما","أنا","نحن","أنت","أنتم",
        "أنتن","هذا","هذه","هؤلاء","ذلك","تلك","أولئك","الذي","التي","الذين","اللاتي","اللواتي",
        "ما","من","كان","كانت","كانوا","يكون","تكون","وكان","فكان","عليه","عليها","عليهم","منه",
        "منها","منهم","فيه","فيها","فيهم","وهو","وهي","وهم","وقد","وكل","وما","ولا","وأن","وإن",
        "the","and","of","in","a","an","is","to","for","ft","feat",
    )

    private val arabicLetterMap: Map<Char, Char> = buildMap {
        // The hamza and madda forms of alef fold into bare alef, so spelling variants compare as
        // equal.
        listOf('\u0623', '\u0625', '\u0622', '\u0671').forEach { put(it, '\u0627') }
        put('\u0649', '\u064A') // ى → ي
        put('\u0629', '\u0647') // ة → ه
        put('\u0624', '\u0648') // ؤ → و
        put('\u0626', '\u064A') // ئ → ي
    }

    private val tashkeelRe = Regex("[\u064B-\u065F\u0670]")

    // The folded form of "على" is also the name "علي", so it stays a word.
    private val normalizedStops: Set<String> by lazy { ARABIC_STOPS.map { normalizeArabicLetters(it) }.toSet() - "علي" }

    private fun normalizeArabicLetters(s: String): String =
        buildString(s.length) {
            for (c in s) append(arabicLetterMap[c] ?: c)
        }.replace(tashkeelRe, "")

    fun normalize(raw: String): String {
        var s = normalizeArabicLetters(raw)
        // The leading episode prefix is removed here, so episodeNumber has to read the raw string
        // instead.
        s = s.replace(Regex("^\\d{1,4}[_\\-\\s]+"), "")
        s = s.replace(Regex("\\([^)]{0,50}\\)"), " ")
        s = s.replace(Regex("\\[[^]]{0,50}]"), " ")
        // This pattern has no word boundaries, so "hd" or "mov" are also removed from inside
        // longer words.
        s = s.replace(
            Regex(
                "(?i)(official|video|audio|lyrics|hd|4k|remaster|ft\\.|feat\\.|mp3|mp4|m4a|wav|flac|mkv|avi|mov)",
            ),
            " ",
        )
        s = s.replace(Regex("[._|•·،,]"), " ")
        s = s.replace(Regex("\\s{2,}"), " ")
        return s.trim()
    }

    /** يُطبَّق على raw قبل normalize — حتى لا تُمسح البادئة مثل 01_ أولاً */
    fun episodeNumber(raw: String): Int? {
        // Leading zeros are dropped before the four-digit cap, so "0007_" yields 7; the number
        // must be followed by an underscore, hyphen, space or Arabic comma, otherwise the result
        // is null.
        val m = Regex("^0*(\\d{1,4})[_\\-\\s،]").find(raw.trim()) ?: return null
        return m.groupValues[1].toIntOrNull()
    }

    /**
     * The length check keeps short words such as "الله" or "الى" whole; only words longer than
     * four characters lose their leading "ال".
     */
    private fun stripAlPrefix(word: String): String =
        if (word.length > 4 && word.startsWith("\u0627\u0644")) word.substring(2) else word

    fun tokens(s: String): Set<String> {
        val cleaned = s.lowercase()
            .replace(Regex("[^a-z0-9\u0600-\u06ff\\s]"), " ")
            .split(Regex("\\s+"))
            .map { stripAlPrefix(it) }
            .filter { it.length >= 3 && it !in ARABIC_STOPS && normalizeArabicLetters(it) !in normalizedStops }
        return cleaned.toSet()
    }

    /** 0–1 */
    fun titleSimilarity(a: String, b: String): Double {
        val na = episodeNumber(a)
        val nb = episodeNumber(b)
        // Two titles that both carry a leading episode number but different ones never match,
        // however alike the rest of the words are.
        if (na != null && nb != null && na != nb) return 0.0

        val wa = tokens(normalize(a))
        val wb = tokens(normalize(b))
        if (wa.isEmpty() || wb.isEmpty()) return 0.0
        val inter = wa.intersect(wb).size
        val union = wa.union(wb).size
        val jaccard = if (union == 0) 0.0 else inter.toDouble() / union
        // A shared episode number boosts the score by 15%, capped at 1.0; for example a Jaccard of
        // 0.6 becomes 0.69, and 0.9 becomes 1.0 rather than 1.035.
        return if (na != null && na == nb) minOf(1.15 * jaccard, 1.0) else jaccard
    }

    // ============================================================
    // بحث متسامح (Approximate title matching)
    // ============================================================

    /**
     * نقاط تطابق بين استعلام (قد يكون ناقصاً أو فيه خطأ إملائي قريب)
     * والاسم الفعلي للملف/العنوان.
     *
     * يختلف عن [titleSimilarity] في أنه متساهل مع كلمة أو حرف خاطئ:
     *  - استعلام جزئي: كلمة هي بادئة لكلمة في العنوان (أو العكس) تُحسب تطابقاً جزئياً
     *  - خطأ إملائي طفيف (حرف واحد مختلف/مفقود) في كلمات من 4 أحرف أو أكثر
     *
     * النتيجة 0.0–1.0:
     *  - 0.0 → لا علاقة قريبة
     */
    fun searchScore(query: String, candidate: String): Double {
        val qNorm = ArabicEpisode.normalizeDigits(query).let { normalize(it).trim().lowercase() }
        val cNorm = ArabicEpisode.normalizeDigits(candidate).let { normalize(it).lowercase() }
        if (qNorm.isBlank()) return 0.0

        // 1) substring trivial
        //    الاستعلام يجب أن يكون 5+ أحرف أو متعدد الكلمات، وإلا "ك" يطابق "كل شيء"
        //    (متضخم). عند استعلام أحادي الكلمة قصير يجب المرور للمطابقة المُجزأة.
        val safeForSubstringShortcut = qNorm.contains(' ') || qNorm.length >= 5
        // A number at either end of the query must not run on into more digits, so "الحلقة 2" is
        // not found inside "الحلقة 23".
        val before = if (qNorm.first().isDigit()) "(?<!\\d)" else ""
        val after = if (qNorm.last().isDigit()) "(?!\\d)" else ""
        if (safeForSubstringShortcut &&
            Regex(before + Regex.escape(qNorm) + after).containsMatchIn(cNorm)
        ) return 1.0

        // 2) مطابقة على مستوى التوكنات + مرونة بسيطة (حرف مختلف/مفقود)
        val qToks = tokens(qNorm)
        // رقم الحلقة/الجزء في الاستعلام يجب أن يقابله في الكتالوج (وإلا "الحلقة 2" تطابق
        // أي حلقة أخرى بمجرد تطابق كلمة "حلقة"). نُقارنهما كـ سلاسل مجردة من الأصفار
        // البادئة لاحترام "حلقة 01" ↔ "حلقة 1".
        val qNumbers = NUMBER_RE.findAll(ArabicEpisode.normalizeDigits(query)).map {
            // An all-zero number such as "00" becomes "0" rather than empty, so it still compares
            // equal to "0" in the candidate.
            it.value.trimStart('0').ifEmpty { "0" }
        }.toSet()
        if (qToks.isEmpty() && qNumbers.isEmpty()) return 0.0
        val cToks = tokens(cNorm)
        val cNumbers = NUMBER_RE.findAll(ArabicEpisode.normalizeDigits(candidate)).map {
            it.value.trimStart('0').ifEmpty { "0" }
        }.toSet()

        var matched = 0.0
        for (qt in qToks) {
            val best = when {
                qt in cToks -> 1.0
                // Prefix matches in either direction score 0.85, so a partial query word still
                // earns most of the credit.
                cToks.any { it.startsWith(qt) || qt.startsWith(it) } -> 0.85
                cToks.any { isCloseTypo(qt, it) } -> 0.6
                else -> 0.0
            }
            matched += best
        }
        // كل رقم في الاستعلام لا يقابله رقم في الكتالوج يُعتبر عدم تطابق — لا يُحسب كـ tokens
        // بل كـ penalty صارم، فـ التطابق التام مستحيل إذا لم توجد الحلقة المطلوبة.
        for (qn in qNumbers) {
            if (qn in cNumbers) matched += 1.0
        }

        // الأصل: نقسم على عدد الكلمات بما فيها الأرقام، حتى يُجبر تفعيل رقم ظاهر في
        // الاستعلام على وجوده في الكتالوج.
        val total = qToks.size + qNumbers.size
        // Each number in the query counts in the total, so "حلقة 2" against a candidate without a
        // 2 scores at most 0.5 even when every word matches.
        return (matched / total).coerceIn(0.0, 1.0)
    }

    private fun isCloseTypo(a: String, b: String): Boolean {
        // يسمح بالاختلاف بحرف واحد في كلمات من أربعة أحرف أو أكثر (مسافة Levenshtein = 1)
        if (a.length < 4 || b.length < 4) return false
        // Length gap is checked before the edit-distance scan so that clearly different lengths
        // are rejected cheaply.
        val diffLen = a.length - b.length
        if (diffLen !in -1..1) return false
        return levenshteinAtMostOne(a, b)
    }

    /** Levenshtein مبسّط يفحص هل المسافة ≤ 1 (للكلمات فقط). */
    private fun levenshteinAtMostOne(a: String, b: String): Boolean {
        if (a == b) return true
        val (s, l) = if (a.length <= b.length) a to b else b to a
        if (l.length - s.length > 1) return false
        // نفس الطول: فرق حرف واحد
        if (s.length == l.length) {
            var diff = 0
            for (i in s.indices) if (s[i] != l[i]) { diff++; if (diff > 1) return false }
            return diff <= 1
        }
        // الاختلاف بحرف إضافي/محذوف: scan مع skip-once
        var i = 0
        var j = 0
        var skipped = false
        while (i < s.length && j < l.length) {
            if (s[i] != l[j]) {
                if (skipped) return false
                // Only the longer string advances on a mismatch, since the lengths differ by
                // exactly one here; any later mismatch fails, and leftover trailing characters in
                // the longer string count as the single insertion.
                skipped = true; j++; continue
            }
            i++; j++
        }
        return true
    }

    private val NUMBER_RE = Regex("\\d+")
}
