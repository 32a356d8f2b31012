/*
 * Pairs playlist items with local history entries and reports which playlist items have no local
 * counterpart. A first pass claims exact videoId matches for all items. A second pass walks the
 * playlist in order and tries each remaining strategy in turn: episode number plus duration,
 * duration alone, then title similarity. Every strategy takes its pick from one shared `remaining`
 * list and removes it, so a local file is used at most once and earlier playlist items get first
 * choice.
 */
package com.garsario.data.repo

import com.garsario.core.model.HistoryEntry
import com.garsario.core.model.PlaylistItem
import com.garsario.core.naming.ArabicEpisode
import com.garsario.core.naming.TextSimilarity

object PlaylistMatcher {
    /**
     * Seconds either way: a 300-second playlist item accepts local durations from 292 to 308.
     */
    private const val DUR_TOLERANCE = 8L

    /**
     * Tries ArabicEpisode first, then the last parenthesized number, then trailing digits; for
     * "Lesson (3) part 12", if ArabicEpisode finds nothing, 3 wins over 12.
     */
    private fun extractNumber(nameNoExt: String): Int? {
        ArabicEpisode.extractAndClean(nameNoExt).first?.let { return it }
        Regex("\\((\\d+)\\)").findAll(nameNoExt).lastOrNull()?.groupValues?.get(1)?.toIntOrNull()?.let { return it }
        Regex("(\\d+)$").find(nameNoExt.trimEnd())?.groupValues?.get(1)?.toIntOrNull()?.let { return it }
        return null
    }

    /**
     * Jaccard ratio of the normalized token sets: {a,b,c} against {b,c,d} shares 2 of 4 distinct
     * tokens, giving 0.5; either side empty gives 0.0.
     */
    private fun titleSim(a: String, b: String): Double {
        val na = TextSimilarity.normalize(a); val nb = TextSimilarity.normalize(b)
        val wa = TextSimilarity.tokens(na); val wb = TextSimilarity.tokens(nb)
        if (wa.isEmpty() || wb.isEmpty()) return 0.0
        val inter = wa.intersect(wb).size; val uni = wa.union(wb).size
        return if (uni == 0) 0.0 else inter.toDouble() / uni
    }

    /**
     * index is the 1-based playlist position, and local is null only for MISSING.
     */
    data class TrackMatch(
        val index: Int, val item: PlaylistItem,
        val local: HistoryEntry?, val matchType: MatchType,
    )

    enum class MatchType { VIDEO_ID, NUMBER_DUR, NUMBER_ONLY, DURATION, TITLE, MISSING }
    data class FolderMatchResult(
        val matches: List<TrackMatch>, val totalPlaylist: Int, val totalLocal: Int,
        val matchedCount: Int, val missingItems: List<PlaylistItem>,
    )

    fun match(playlistItems: List<PlaylistItem>, localFiles: List<HistoryEntry>): FolderMatchResult {
        val remaining = localFiles.toMutableList()
        val matches = mutableListOf<TrackMatch>()

        // Whether all known (non-zero) local durations are distinct, taken before any matching
        val nonZeroDurs = remaining.map { it.durationSeconds }.filter { it > 0 }
        /**
         * Computed before any removal, so it covers every local file; a single non-zero duration
         * counts as not unique.
         */
        val durationsAreUnique = nonZeroDurs.size >= 2 && nonZeroDurs.size == nonZeroDurs.toSet().size

        // --- 1. VideoId (deterministic, no contest) ---
        val exactMatches = mutableMapOf<Int, TrackMatch>()
        /**
         * Exact ids are claimed up front so a fuzzy match for an earlier item cannot take a file
         * that a later item matches by id.
         */
        playlistItems.forEachIndexed { idx, item ->
            if (item.videoId.isNotBlank()) {
                val local = remaining.find { it.videoId == item.videoId }
                if (local != null) { remaining.remove(local); exactMatches[idx] = TrackMatch(idx + 1, item, local, MatchType.VIDEO_ID) }
            }
        }

        // --- 2. Process each playlist item ---
        playlistItems.forEachIndexed { idx, item ->
            if (exactMatches[idx] != null) { matches.add(exactMatches[idx]!!); return@forEachIndexed }
            val num = idx + 1
            // Last "(n)" in the playlist title, accepted as an alternative to the positional
            // number.
            val pNum = Regex("\\((\\d+)\\)").findAll(item.title).lastOrNull()?.groupValues?.get(1)?.toIntOrNull()

            // 2a. Number + duration
            val numCands = remaining.filter { f ->
                val n = f.filename.substringBeforeLast('.').ifBlank { f.title }
                val e = extractNumber(n); e != null && (e == num || (pNum != null && e == pNum))
            }
            if (numCands.isNotEmpty()) {
                // Without a playlist duration, the first numbered candidate in list order is
                // taken.
                if (item.durationSeconds <= 0) {
                    // No duration to verify — trust number alone
                    val best = numCands.first(); remaining.remove(best); matches.add(TrackMatch(num, item, best, MatchType.NUMBER_ONLY)); return@forEachIndexed
                } else {
                    val wd = numCands.filter { Math.abs(it.durationSeconds - item.durationSeconds) <= DUR_TOLERANCE }
                    val best = wd.minByOrNull { Math.abs(it.durationSeconds - item.durationSeconds) }
                    if (best != null) { remaining.remove(best); matches.add(TrackMatch(num, item, best, MatchType.NUMBER_DUR)); return@forEachIndexed }
                    // Duration didn't match — try files without duration metadata
                    val noDur = numCands.firstOrNull { it.durationSeconds == 0L }
                    if (noDur != null) { remaining.remove(noDur); matches.add(TrackMatch(num, item, noDur, MatchType.NUMBER_ONLY)); return@forEachIndexed }
                }
            }

            // 2b. Duration only
            if (item.durationSeconds > 0) {
                val cands = remaining.filter { it.durationSeconds > 0 && Math.abs(it.durationSeconds - item.durationSeconds) <= DUR_TOLERANCE }
                val best = when {
                    cands.isEmpty() -> null
                    cands.size == 1 -> {
                        val sim = titleSim(item.title, cands[0].title)
                        // A lone duration candidate is taken on timing alone when all local
                        // durations differ; otherwise it needs title similarity of at least 0.20.
                        if (durationsAreUnique || sim >= 0.20) cands[0] else null
                    }
                    else -> cands.map { it to titleSim(item.title, it.title) }.filter { it.second >= 0.20 }.maxByOrNull { it.second }?.first
                }
                if (best != null) { remaining.remove(best); matches.add(TrackMatch(num, item, best, MatchType.DURATION)); return@forEachIndexed }
            }

            // 2c. Title match (Jaccard ≥ 0.50)
            val tCands = remaining.map { it to titleSim(item.title, it.title) }.filter { it.second >= 0.50 }
            val tBest = when {
                tCands.isEmpty() -> null
                tCands.size == 1 -> tCands[0]
                else -> {
                    // Among several title candidates, one whose file number equals pNum (not the
                    // position) is preferred over the highest score.
                    val numMatch = pNum?.let { num2 ->
                        tCands.filter { (f, _) ->
                            val n = f.filename.substringBeforeLast('.').ifBlank { f.title }; extractNumber(n) == num2
                        }.maxByOrNull { it.second }
                    }
                    numMatch ?: tCands.maxByOrNull { it.second }
                }
            }
            if (tBest != null) { remaining.remove(tBest.first); matches.add(TrackMatch(num, item, tBest.first, MatchType.TITLE)); return@forEachIndexed }

            // Nothing is removed from remaining, so unmatched files stay available to later items.
            matches.add(TrackMatch(num, item, null, MatchType.MISSING))
        }

        val missing = matches.filter { it.matchType == MatchType.MISSING }.map { it.item }
        val matched = matches.count { it.matchType != MatchType.MISSING }
        /**
         * totalLocal counts every local file passed in, including those left unmatched.
         */
        return FolderMatchResult(matches, playlistItems.size, localFiles.size, matched, missing)
    }
}
