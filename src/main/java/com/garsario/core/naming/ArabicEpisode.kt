package com.garsario.core.naming

/**
 * أرقام الحلقات في أسماء الملفات: رقم بعد كلمة حلقة/جزء (كلمات [SeriesDetector]) أو رقم في بداية الاسم.
 */
object ArabicEpisode {

    private val episodeRe = Regex(
        "^\\s*(\\d{1,4})(?!\\d)|(?:${SeriesDetector.episodeWords.pattern})\\s*[#:\\-_.]*\\s*(\\d{1,4})(?!\\d)",
        RegexOption.IGNORE_CASE
    )
    private val looseNumberRe = Regex("(?<![\\d\\p{L}])\\d{1,4}(?![\\d\\p{L}])")

    /** Arabic-Indic (٠-٩) and Eastern Arabic-Indic (۰-۹) digits become ASCII. */
    fun normalizeDigits(s: String): String = buildString(s.length) {
        for (c in s) append(
            when (c) {
                in '\u0660'..'\u0669' -> '0' + (c - '\u0660')
                in '\u06F0'..'\u06F9' -> '0' + (c - '\u06F0')
                else -> c
            }
        )
    }

    /** (episode number, name without extension and without the number) or (null, name without extension). */
    fun extractAndClean(name: String): Pair<Int?, String> = extractWithPattern(name, episodeRe)

    fun extractNumber(name: String): Int? = extractAndClean(name).first

    /** Like [extractNumber], falling back to the last standalone number of the name. */
    fun detectNumber(name: String): Int? = extractNumber(name)
        ?: looseNumberRe.findAll(normalizeDigits(name.substringBeforeLast('.', name))).lastOrNull()?.value?.toIntOrNull()

    /** The number is the first numeric group of [pattern]'s match in the name without extension. */
    fun extractWithPattern(name: String, pattern: Regex): Pair<Int?, String> {
        val stem = normalizeDigits(name.substringBeforeLast('.', name))
        val m = pattern.find(stem) ?: return null to clean(stem)
        val num = m.groupValues.drop(1).firstNotNullOfOrNull { it.toIntOrNull() }
        return num to clean(stem.replaceRange(m.range, " "))
    }

    /** "05 - base.ext"; no " - " when base is blank, no dot when ext is blank. */
    fun buildName(num: Int, base: String, ext: String): String =
        withExt(num.toString().padStart(2, '0') + if (base.isBlank()) "" else " - $base", ext)

    fun applyNumberToName(name: String, num: Int): String =
        buildName(num, extractAndClean(name).second, name.substringAfterLast('.', ""))

    fun widthFor(maxNum: Int): Int = maxOf(2, maxNum.toString().length)

    /** "prefix 005.ext" */
    fun standardName(prefix: String, num: Int, width: Int, ext: String): String =
        withExt("$prefix ${num.toString().padStart(width, '0')}".trim(), ext)

    private fun withExt(stem: String, ext: String) = if (ext.isBlank()) stem else "$stem.$ext"

    private fun clean(s: String): String = s.replace(Regex("\\s{2,}"), " ").trim(' ', '-', '_', '.')
}
