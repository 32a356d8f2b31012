package com.garsario.core.naming

import com.garsario.data.saf.MediaRef

object SeriesDetector {

    data class SeriesGroup(val name: String, val files: List<MediaRef>)

    private const val SIMILARITY_THRESHOLD = 0.45
    private const val EXISTING_FOLDER_MATCH_THRESHOLD = 0.6

    // Episode-marker words that reveal NOTHING about which show a file belongs
    // to. Like digits, they must be stripped or e.g. "... الحلقة 17" and
    // "... الحلقة 18" produce different keys.
    internal val episodeWords = Regex(
        "(الحلقة|الحلقه|المجلس|الجزء|جزء|القسم|الدرس|اللقاء|المحاضرة|\\bepisode\\b|\\bep\\b|\\bpart\\b|\\bp\\b|\\be\\b)",
        RegexOption.IGNORE_CASE
    )
    // Spelled-out ordinals (episodes written as words, not digits).
    private val ordinalWords = Regex(
        "(الأولى|الأول|الثانية|الثاني|الثالثة|الثالث|الرابعة|الرابع|الخامسة|الخامس|" +
        "السادسة|السادس|السابعة|السابع|الثامنة|الثامن|التاسعة|التاسع|العاشرة|العاشر|" +
        "الأخيرة|الأخير)"
    )
    private val numbers = Regex("\\d+")
    private val separators = Regex("[\\s\\-_#.()\\[\\]،,]+")

    /** Strip episode numbers/markers so two episodes of the same series share a key. */
    fun seriesKey(fileName: String): String {
        // With no '.', the whole name is kept rather than cut to empty.
        var s = ArabicEpisode.normalizeDigits(fileName.substringBeforeLast('.', fileName))
        s = episodeWords.replace(s, " ")
        s = ordinalWords.replace(s, " ")
        s = numbers.replace(s, " ")
        s = separators.replace(s, " ").trim()
        // A name made only of markers and digits, e.g. "Episode 12.mp4", strips to blank, so use
        // the fallback name.
        return s.ifBlank { "سلسلة" }
    }

    /** Group files into series (name -> files). Ungrouped files are left out. */
    fun group(
        files: List<MediaRef>,
        existingFolderNames: List<String> = emptyList()
    ): Map<String, List<MediaRef>> = buildGroups(files, existingFolderNames).associate { it.name to it.files }

    /**
     * Group (largest groups first) and also return the files that are NOT part
     * of any series.
     */
    fun preview(
        files: List<MediaRef>,
        existingFolderNames: List<String> = emptyList()
    ): Pair<List<SeriesGroup>, List<MediaRef>> {
        val groups = buildGroups(files, existingFolderNames).sortedByDescending { it.files.size }
        val groupedUris = groups.flatMap { g -> g.files }.map { it.uri }.toSet()
        // Files are matched by uri, and input order is kept.
        val ungrouped = files.filterNot { it.uri in groupedUris }
        return groups to ungrouped
    }

    private fun buildGroups(
        files: List<MediaRef>,
        existingFolderNames: List<String>
    ): List<SeriesGroup> {
        val clusters = clusterBySimilarity(files)
        // Blank folder names are dropped because their key would be the fallback name and could
        // match unrelated clusters.
        val existingKeyed = existingFolderNames.filter { it.isNotBlank() }.map { it to seriesKey(it) }

        // The first matching folder in list order wins. A match claims even a single file, since
        // adding an episode to a known series is still useful.
        return clusters.mapNotNull { (key, groupFiles) ->
            val existingMatch = existingKeyed.firstOrNull { (_, exKey) ->
                key == exKey || TextSimilarity.searchScore(exKey, key) >= EXISTING_FOLDER_MATCH_THRESHOLD
            }
            when {
                existingMatch != null -> SeriesGroup(existingMatch.first, groupFiles)
                groupFiles.size >= 2 -> SeriesGroup(sanitizeFolderName(key), groupFiles)
                else -> null // singles without an existing folder are not auto-suggested
            }
        }.groupBy { it.name }.map { (name, gs) -> SeriesGroup(name, gs.flatMap { it.files }) }
    }

    /**
     * Cluster episodes by key similarity: a file joins a cluster when its key is
     * similar enough to any member's key, so episodes whose names were written
     * slightly differently still group.
     */
    private fun clusterBySimilarity(files: List<MediaRef>): Map<String, List<MediaRef>> {
        val remaining = files.map { it to seriesKey(it.name) }.toMutableList()
        val result = LinkedHashMap<String, List<MediaRef>>()
        while (remaining.isNotEmpty()) {
            val (seed, seedKey) = remaining.removeAt(0)
            val cluster = mutableListOf(seed to seedKey)
            // Repeat whole passes until nothing joins. A file skipped early may become similar to
            // a member added later in the same pass, so one pass would split a series. The result
            // still depends on input order, since the first remaining file seeds each cluster.
            var absorbedAny = true
            while (absorbedAny) {
                absorbedAny = false
                val it = remaining.iterator()
                while (it.hasNext()) {
                    val (candidate, candidateKey) = it.next()
                    if (cluster.any { (_, memberKey) -> TextSimilarity.titleSimilarity(memberKey, candidateKey) >= SIMILARITY_THRESHOLD }) {
                        cluster.add(candidate to candidateKey)
                        it.remove()
                        absorbedAny = true
                    }
                }
            }
            // The cluster is named by its seed's key, the first file's key in input order, not by
            // a shared or average key.
            result[seedKey] = cluster.map { it.first }
        }
        return result
    }

    /**
     * Replace characters that file systems reject, then cap the length at 80.
     */
    private fun sanitizeFolderName(name: String): String =
        name.replace(Regex("[/\\\\:*?\"<>|]"), "_").take(80).ifBlank { "سلسلة" }
}
