package com.garsario.data.history

import com.garsario.core.model.DuplicateGroup
import com.garsario.core.model.HistoryEntry
import com.garsario.core.model.IncompletePlaylist
import com.garsario.core.model.LibraryIssues
import com.garsario.core.naming.ArabicEpisode
import kotlin.math.abs

/**
 * Detects duplicate downloads and incomplete playlists within the download history.
 *
 *   - compares entries by video-id, duration, file size, and title similarity
 *   - groups entries by their destination folder and checks whether every
 *     episode number between the lowest and highest one is present
 */
object LibraryIssueDetector {

    fun detect(entries: List<HistoryEntry>, dismissedDuplicateKeys: Set<String> = emptySet()): LibraryIssues =
        LibraryIssues(
            duplicates = filterDismissed(detectDuplicates(entries), dismissedDuplicateKeys),
            incompletePlaylists = detectIncompletePlaylists(entries)
        )

    /** Canonical, order-independent key for a pair of file paths. Used both when
     *  dismissing and when re-filtering, so the same pair always maps to the same key. */
    fun duplicatePairKey(a: String, b: String): String =
        if (a <= b) "$a|$b" else "$b|$a"

    /** Drops any duplicate group where every pair of entries in it was previously
     *  dismissed as a false positive — i.e. the group would reappear identically and
     *  annoy the user again. A group with even one NOT-yet-dismissed pair is kept,
     *  since that pair may still be a real duplicate worth surfacing. */
    private fun filterDismissed(groups: List<DuplicateGroup>, dismissedKeys: Set<String>): List<DuplicateGroup> {
        // When nothing has been dismissed, the input is returned unchanged without any pairwise
        // checks.
        if (dismissedKeys.isEmpty()) return groups
        return groups.filterNot { group ->
            val paths = group.entries.map { it.localPath }
            // A group is dropped only when every pair of its paths is dismissed. A group of three
            // needs all three pair keys. A group with fewer than two paths is never dropped.
            paths.size >= 2 && (0 until paths.size).all { i ->
                ((i + 1) until paths.size).all { j ->
                    dismissedKeys.contains(duplicatePairKey(paths[i], paths[j]))
                }
            }
        }
    }

    // ── Duplicates ───────────────────────────────────────────────────────────

    // Minimum title similarity for duration-based duplicate detection.
    private const val MIN_TITLE_SIMILARITY = 0.65

    private fun detectDuplicates(entries: List<HistoryEntry>): List<DuplicateGroup> {
        val groups = mutableListOf<DuplicateGroup>()
        val grouped = mutableSetOf<String>() // paths already placed in a group

        // ── Pass 1: group by YouTube video ID (strongest signal) ──
        entries.filter { it.videoId.isNotBlank() }
            .groupBy { it.videoId }
            .filter { it.value.size > 1 }
            .forEach { (vid, group) ->
                // Different episode numbers under one video ID point to a wrong link
                // rather than a true copy; the reason says so.
                val episodeNums = group.mapNotNull { entry ->
                    ArabicEpisode.extractAndClean(java.io.File(entry.localPath).name).first
                }.distinct()
                val reason = if (episodeNums.size > 1) {
                    "نفس الرابط لأرقام حلقات مختلفة (${episodeNums.sorted().joinToString(", ")}) — يُحتمل أن الرابط خاطئ"
                } else {
                    "نفس رابط يوتيوب"
                }
                // The group key is built from the video ID, so the same set of copies keeps the
                // same key across runs.
                groups.add(DuplicateGroup("vid_$vid", group, reason))
                group.forEach { grouped.add(it.localPath) }
            }

        // Pass 2 and Pass 3 only see entries that the video-ID pass left ungrouped. Each path
        // therefore appears in at most one group.
        val remaining = entries.filter { it.localPath !in grouped }

        // Index by 5 s duration bucket for ±5 s window searches inside Pass 2.
        val durationIndex = remaining.groupBy { it.durationSeconds / 5 * 5 }

        // ── Pass 2: group by duration ±5 s AND title similarity ≥ MIN_TITLE_SIMILARITY ──
        val alreadyInPass2 = mutableSetOf<String>()
        for (entry in remaining) {
            if (entry.localPath in grouped) continue
            if (entry.localPath in alreadyInPass2) continue
            // Very short clips of 10 s or less are skipped. Durations that close together are too
            // common to be a meaningful signal.
            if (entry.durationSeconds <= 10) continue

            // Collect entries within ±5 s from adjacent buckets.
            val bucket = entry.durationSeconds / 5 * 5
            // Buckets are 5 s wide, so checking the bucket below, the entry's own and the one
            // above covers every duration within ±5 s. For example, 63 s falls in bucket 60 and
            // scans buckets 55, 60 and 65, which span 55–69 s.
            val candidates = (durationIndex[bucket - 5].orEmpty() +
                    durationIndex[bucket].orEmpty() +
                    durationIndex[bucket + 5].orEmpty())

            val subgroup = mutableListOf(entry)
            for (other in candidates) {
                if (other.localPath != entry.localPath &&
                    other.localPath !in grouped &&
                    other.localPath !in alreadyInPass2 &&
                    other.durationSeconds > 10 &&
                    abs(entry.durationSeconds - other.durationSeconds) <= 5 &&
                    // Require title similarity as well as duration
                    titleSimilarity(entry.title, other.title) >= MIN_TITLE_SIMILARITY
                ) {
                    subgroup.add(other)
                    // Candidates are claimed as soon as they match, so the earliest anchor in list
                    // order wins any entry that could fit several groups.
                    alreadyInPass2.add(other.localPath)
                }
            }
            if (subgroup.size > 1) {
                // The anchor is marked only once it actually forms a group. A lone entry stays
                // free to join a later entry's subgroup.
                alreadyInPass2.add(entry.localPath)
                groups.add(DuplicateGroup(
                    "title_${entry.localPath.hashCode()}",
                    subgroup, "اسم ومدة متشابهان"
                ))
                subgroup.forEach { grouped.add(it.localPath) }
            }
        }

        // ── Pass 3: group by identical file size (exact-size match, high confidence) ──
        // A size bucket only counts when every title in it shares ≥ 30% words with the
        // first one, so unrelated files that happen to share a size are not reported.
        remaining.filter { it.localPath !in grouped && it.sizeBytes > 0 }
            .groupBy { "${it.sizeBytes}_${it.isAudio}" } // separate audio/video of same size
            .filter { it.value.size > 1 }
            .forEach { (sizeKey, group) ->
                val refTitle = group[0].title
                // Titles are compared only against the first entry, never against each other. One
                // title below 0.30 rejects the whole size bucket.
                val confirmed = group.all { e ->
                    titleSimilarity(e.title, refTitle) >= 0.30
                }
                if (confirmed) {
                    groups.add(DuplicateGroup("size_$sizeKey", group, "حجم ملف متطابق"))
                    group.forEach { grouped.add(it.localPath) }
                }
            }

        return groups
    }

    /** Tokenise a title into a lowercase word set (strips noise, keeps Arabic + Latin). */
    private fun titleWords(s: String): Set<String> =
        s.lowercase()
            .replace(Regex("[^a-z0-9\u0600-\u06ff\\s]"), " ")
            .split(Regex("\\s+"))
            // require length > 1 to skip single-char noise (e.g., leftovers from punctuation)
            .filter { it.length > 1 }
            .toSet()

    private fun titleSimilarity(a: String, b: String): Double {
        val wa = titleWords(a)
        val wb = titleWords(b)
        if (wa.isEmpty() && wb.isEmpty()) return 1.0
        if (wa.isEmpty() || wb.isEmpty()) return 0.0
        // Jaccard similarity is shared words over all distinct words. For example, {a1,b2,c3}
        // against {a1,b2,d4} gives 2/4 = 0.5. Two empty word sets count as identical, and one
        // empty set scores zero.
        return wa.intersect(wb).size.toDouble() / wa.union(wb).size.coerceAtLeast(1)
    }

    // ── Incomplete Playlists ─────────────────────────────────────────────────

    private fun detectIncompletePlaylists(entries: List<HistoryEntry>): List<IncompletePlaylist> {
        val results = mutableListOf<IncompletePlaylist>()

        // Group entries by their destination folder
        val byFolder = entries.filter { it.localPath.isNotBlank() }
            .groupBy { java.io.File(it.localPath).parent ?: "" }
            .filter { it.key.isNotBlank() }

        byFolder.forEach { (folderPath, folderEntries) ->
            // Extract episode numbers from filenames
            val numbered = folderEntries.mapNotNull { e ->
                val name = java.io.File(e.localPath).name
                val (num, _) = ArabicEpisode.extractAndClean(name)
                if (num != null) num to e else null
            }

            // Missing numbers between the lowest and highest episode; more than 300
            // gaps is treated as unreliable and reported as none.
            val missingNums: List<Int> = if (numbered.size >= 3) {
                val numbers = numbered.map { it.first }.toSortedSet()
                // Gaps are counted over the whole range between the lowest and highest number.
                // Episodes 1, 2 and 50 therefore yield 47 missing numbers.
                val gaps = (numbers.first()..numbers.last()).filter { it !in numbers }
                if (gaps.size > 300) emptyList() else gaps
            } else emptyList()

            val subFolder = folderEntries.firstOrNull { it.subFolder.isNotBlank() }?.subFolder
                ?: java.io.File(folderEntries.first().localPath).parentFile?.name ?: ""

            // A URL carrying a playlist id is preferred over any plain video URL in the folder.
            val ytUrl = folderEntries.firstOrNull { it.ytUrl.contains("list=") }?.ytUrl
                ?: folderEntries.firstOrNull { it.ytUrl.isNotBlank() }?.ytUrl
                ?: ""

            val playlistUrl = if (ytUrl.contains("list=")) {
                "https://www.youtube.com/playlist?list=" + ytUrl.substringAfter("list=").substringBefore("&")
            } else ytUrl

            // A playlist is reported if:
            // 1) there are detectable missing numbers, OR
            // 2) it has a playlist URL and at least two downloaded entries
            val isIncomplete = missingNums.isNotEmpty() ||
                (playlistUrl.contains("list=") && folderEntries.size >= 2)

            if (isIncomplete) {
                results.add(IncompletePlaylist(
                    subFolder = subFolder,
                    ytPlaylistUrl = playlistUrl,
                    downloadedCount = folderEntries.size,
                    missingNumbers = missingNums,
                    entries = folderEntries,
                    folderPath = folderPath,
                ))
            }
        }
        // Folders with the most missing episodes come first. Folders reported only because of
        // their playlist link sort last.
        return results.sortedByDescending { it.missingNumbers.size }
    }
}
