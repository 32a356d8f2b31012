package com.garsario.data.history

import com.garsario.core.model.HistoryEntry
import com.garsario.core.model.ItemType
import com.garsario.core.model.LinkCandidate
import com.garsario.core.model.MatchType
import com.garsario.core.naming.TextSimilarity
import com.garsario.data.repo.YoutubeRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlin.math.abs

/**
 * Resolves a history entry to a YouTube video via a multi-step pipeline.
 *
 * Algorithm
 * ---------
 * 1. Build search queries from the entry title and, when it adds new tokens, the parent folder name.
 * 2. Search YouTube for each query; collect VIDEO results only.
 * 3. Pre-filter: drop any candidate with `titleSimilarity < 0.4`.
 * 4. Build a confidence score for each surviving candidate:
 *    - `sim = titleSimilarity(entry.title, item.title)`, compared directly.
 *    - duration factor: based on the difference between known durations when both are available.
 *    - numeric-episode factor: same episode number → slight boost, different → strong penalty.
 * 5. Filter out results with `confidence < 0.3`.
 * 6. Return the highest-confidence survivor, or null. A survivor at 0.7 or above ends the search early.
 *
 * Search results are cached per query string for the lifetime of the resolver.
 */
class SmartLinkResolver(private val repo: YoutubeRepository) {

    /**
     * Cache of search responses keyed by query string.
     * Failed searches are cached as empty lists.
     */
    private val searchCache = LinkedHashMap<String, List<com.garsario.core.model.YtSearchItem>>()

    companion object {
        /** Messaging-export names, voice notes, GIF downloads and bare IDs: nothing searchable in them. */
        private val junkFilenameRe = Regex("""(?i)^(?:PTT|IMG|VID|AUD|STK|DOC)-\d{8}-WA\d+|^voice[\s_-]?[a-zA-Z0-9]{6,}$|-(?:animation-)?gif-download-\d+$|^[a-zA-Z0-9]{8,}$""")

        // The title is trimmed so surrounding spaces cannot stop the ^ and $ anchors from
        // matching.
        fun looksLikeUnsearchableFilename(title: String): Boolean {
            val t = title.trim()
            return junkFilenameRe.containsMatchIn(t)
        }
    }


    // ---------------------------------------------------------------------------
    // Public wrappers
    // ---------------------------------------------------------------------------

    fun normalize(raw: String): String = TextSimilarity.normalize(raw)

    fun episodeNumber(raw: String): Int? = TextSimilarity.episodeNumber(raw)

    fun similarity(a: String, b: String): Double = TextSimilarity.titleSimilarity(a, b)

    // ---------------------------------------------------------------------------
    // Internal helpers
    // ---------------------------------------------------------------------------

    private fun tokens(s: String): Set<String> = TextSimilarity.tokens(s)

    /** Parse "H:MM:SS", "M:SS", or "SS" to total seconds. */
    private fun parseDuration(s: String): Long {
        if (s.isBlank()) return 0L
        // Parts that are not numbers are dropped rather than failing the whole parse. For example,
        // "1:xx:30" parses as "1:30", which is 90 s.
        val parts = s.trim().split(":").mapNotNull { it.toLongOrNull() }
        return when (parts.size) {
            1 -> parts[0]
            // Worked example: "4:05" gives 4 × 60 + 5 = 245 s.
            2 -> parts[0] * 60 + parts[1]
            // Worked example: "1:02:03" gives 3600 + 120 + 3 = 3723 s.
            3 -> parts[0] * 3600 + parts[1] * 60 + parts[2]
            else -> 0L
        }
    }

    /**
     * Confidence multiplier based on duration agreement (difference in seconds).
     *
     * - up to 5 s   → ×1.2  (capped at 1.0)
     * - up to 15 s  → ×1.05 (capped at 1.0)
     * - up to 30 s  → ×1.0  (neutral)
     * - up to 60 s  → ×0.4
     * - beyond 60 s → ×0.1
     *
     * Unknown durations (0 or less) leave the score unchanged.
     */
    private fun applyDurationFactor(baseSim: Double, localSec: Long, ytSec: Long): Double {
        // A duration of zero or less means it is unknown, and parseDuration returns 0 for blank or
        // unreadable strings. Those cases leave the score untouched rather than penalizing it.
        if (localSec <= 0 || ytSec <= 0) return baseSim
        val delta = abs(localSec - ytSec)
        return when {
            // Boosting can push the score above 1.0, so it is capped. For example, 0.9 × 1.2 =
            // 1.08, which becomes 1.0, while 0.5 × 1.2 = 0.6.
            delta < 6 -> (baseSim * 1.20).coerceAtMost(1.0)
            delta < 16 -> (baseSim * 1.05).coerceAtMost(1.0)
            delta < 31 -> baseSim
            // With a delta of 31 to 60 s the score is cut hard. A sim of 0.8 becomes 0.32, which
            // only just passes the 0.3 floor. A sim below 0.75 drops out.
            delta < 61 -> baseSim * 0.40
            else -> baseSim * 0.10
        }
    }

    /**
     * Adjust for episode numbers. We extract an episode number from BOTH titles;
     * if each side has one, a match boosts the score and a mismatch cuts it sharply.
     */
    private fun applyEpisodeNumberFactor(baseSim: Double, localTitle: String, ytTitle: String): Double {
        val localNum = com.garsario.core.naming.ArabicEpisode.extractAndClean(localTitle).first
        val ytNum    = com.garsario.core.naming.ArabicEpisode.extractAndClean(ytTitle).first
        // The factor applies only when both titles yield a number. A missing number on either side
        // is neutral.
        if (localNum == null || ytNum == null) return baseSim
        // A mismatch multiplies by 0.15, so even a perfect 1.0 sim becomes 0.15, below the 0.3
        // floor. In effect, a different episode number excludes the candidate.
        return if (localNum == ytNum) (baseSim * 1.10).coerceAtMost(1.0) else baseSim * 0.15
    }

    /** Run a search with caching; a failed search yields an empty list. */
    private suspend fun cachedSearch(query: String): List<com.garsario.core.model.YtSearchItem> {
        // The cache is keyed by the exact query string, so a query that differs only in spacing or
        // case misses it. buildQueries normalizes titles, which keeps most keys consistent.
        searchCache[query]?.let { return it }
        val results = try {
            repo.searchVideos(query, maxResults = 10)
        } catch (e: Throwable) {
            // Soft fail: don't crash the resolver pipeline on a single bad query.
            emptyList()
        }
        // Failures are cached as empty lists too, so a query that failed once is not retried while
        // this resolver lives.
        searchCache[query] = results
        return results
    }

    // ---------------------------------------------------------------------------
    // Public API: per-entry resolver
    // ---------------------------------------------------------------------------

    /**
     * Resolve a single [entry] to the best-matching YouTube video.
     * Returns null if no candidate survives the filters.
     *
     * Heuristics applied:
     * 1. Run the queries from [buildQueries] in order.
     * 2. For each VIDEO result: sim(entry.title, item.title) computed directly.
     * 3. Drop candidates with sim < 0.4.
     * 4. Apply duration factor.
     * 5. Apply #episode mismatch penalty.
     * 6. Drop candidates below 0.3.
     */
    suspend fun resolveEntry(entry: HistoryEntry): LinkCandidate? = withContext(Dispatchers.IO) {
        // The search stops early as soon as the best candidate reaches 0.7, so later queries are
        // only tried when the earlier ones gave weaker matches.
        var best: LinkCandidate? = null
        val queries = buildQueries(entry)

        for (q in queries) {
            // Whether the query was cached is read before cachedSearch fills the cache. Reading it
            // afterwards would always be true and would skip every pause.
            val wasCached = q in searchCache
            val results = cachedSearch(q)
            val candidate = results
                .filter { it.itemType == ItemType.VIDEO }
                .mapNotNull { item ->
                    val sim = similarity(entry.title, item.title)
                    // These thresholds match the ones used in the playlist matchers, so
                    // single-video and playlist matches are filtered the same way.
                    if (sim < 0.40) return@mapNotNull null
                    val ytDur = parseDuration(item.durationStr)
                    val durAdj = applyDurationFactor(sim, entry.durationSeconds, ytDur)
                    // Compare the filename to the YT title for episode-number detection;
                    // if filename is blank, fall back to the entry title.
                    val epAdj = applyEpisodeNumberFactor(
                        durAdj,
                        entry.filename.ifBlank { entry.title },
                        item.title,
                    )
                    if (epAdj < 0.3) return@mapNotNull null
                    LinkCandidate(
                        entry = entry,
                        videoId = item.videoId,
                        ytUrl = "https://www.youtube.com/watch?v=${item.videoId}",
                        matchedTitle = item.title,
                        channelName = item.channelName,
                        confidence = epAdj.coerceIn(0.0, 1.0),
                        matchType = if (epAdj >= 0.7) MatchType.VIDEO_EXACT else MatchType.VIDEO_FUZZY,
                        ytDurationSeconds = ytDur,
                    )
                }
                .maxByOrNull { it.confidence }
            // The comparison is strict, so when confidences tie the candidate from the earlier
            // query is kept.
            if (candidate != null && (best == null || candidate.confidence > best!!.confidence)) {
                best = candidate
            }
            // Stop as soon as a confident match is found.
            if (best != null && best!!.confidence >= 0.7) return@withContext best

            // Pause between uncached queries.
            if (q != queries.last() && !wasCached) delay(350)
        }
        best
    }

    /**
     * Build the list of search queries. The first is the normalized entry title;
     * the second prefixes the folder name when it adds tokens the title lacks.
     * We de-duplicate to avoid wasted requests.
     */
    fun buildQueriesFor(entry: HistoryEntry): List<String> = buildQueries(entry)

    private fun buildQueries(entry: HistoryEntry): List<String> {
        // Bail out early for entries whose filename looks like an export ID or random string;
        // these cannot be matched to YouTube at all.
        if (looksLikeUnsearchableFilename(entry.title)) return emptyList()

        val clean = normalize(entry.title)
        // A title must have at least two tokens to be searched. A one-word title would match too
        // broadly.
        if (tokens(clean).size < 2) return emptyList() // too short to search responsibly

        val queries = mutableListOf<String>(clean)

        // Append the folder name when it's clearly different from the title
        // (avoids redundant queries when the filename already mentions the show).
        val folder = normalize(entry.subFolder)
        if (folder.isNotBlank() && folder.length <= 50 && tokens(folder).size >= 1) {
            // Only add if folder tokens aren't already well-covered by the title's tokens.
            // If at least half the folder tokens are already in the title, skip this query;
            // otherwise there's added context worth trying.
            val folderTokens = tokens(folder)
            val titleTokens = tokens(clean)
            // This is the share of folder tokens the title already contains. Example: folder
            // tokens {a, b, c} and title tokens {a, x} give 1/3 ≈ 0.33, which is below 0.5, so the
            // folder query is added.
            val newSignal = folderTokens.intersect(titleTokens).size.toDouble() / folderTokens.size.coerceAtLeast(1)
            if (newSignal < 0.5) {
                // The folder goes first, so the combined query starts with the show context and
                // still includes the full title.
                queries.add("$folder $clean")
            }
        }

        // distinct() removes a combined query that is identical to the title query.
        return queries.distinct()
    }

    // ---------------------------------------------------------------------------
    // One-to-one matching helper
    // ---------------------------------------------------------------------------

    /**
     * Greedy one-to-one assignment: each (entry, item) pair gets a score, and
     * we sort all scored pairs descending then claim winners — each entry AND
     * each item is used at most once, so a single item can't match every entry.
     *
     * Returns triples of (entry, item, (score, itemPosition)).
     */
    private fun <I> assignOneToOne(
        entries: List<HistoryEntry>,
        items: List<IndexedValue<I>>,
        score: (HistoryEntry, I) -> Double?,
    ): List<Triple<HistoryEntry, I, Pair<Double, Int>>> {
        // Candidate keeps the IndexedValue so the original position survives the sort.
        data class Candidate(val entry: HistoryEntry, val indexed: IndexedValue<I>, val score: Double)
        val pairs = entries.flatMap { entry ->
            items.mapNotNull { iv ->
                score(entry, iv.value)?.let { Candidate(entry, iv, it) }
            }
        }.sortedByDescending { it.score }

        // Items are tracked by index, not by value, so two identical items in one playlist stay
        // separately claimable.
        val usedItems = HashSet<Int>()
        val usedEntries = HashSet<HistoryEntry>()
        val out = mutableListOf<Triple<HistoryEntry, I, Pair<Double, Int>>>()
        for (p in pairs) {
            // The pairs are sorted by score first, so each entry and each item goes to its
            // highest-scoring pair that is still free. A later, weaker pair cannot take back a
            // claimed entry or item.
            if (p.entry in usedEntries || p.indexed.index in usedItems) continue
            usedEntries.add(p.entry)
            usedItems.add(p.indexed.index)
            // The position is item.index + 1, so it is 1-based and counts from the list the caller
            // passed in, not from its filtered view.
            out.add(Triple(p.entry, p.indexed.value, p.score to (p.indexed.index + 1)))
        }
        return out
    }

    // ---------------------------------------------------------------------------
    // Group resolver: common-title detection
    // ---------------------------------------------------------------------------

    /**
     * Extract tokens that appear in at least [minPresence] fraction of the entries' titles.
     */
    fun commonTokens(entries: List<HistoryEntry>, minPresence: Double = 0.60): Set<String> {
        // With fewer than two entries, "common" has no meaning, so the result is empty. That also
        // makes the group resolvers return null.
        if (entries.size < 2) return emptySet()
        val allTokenSets = entries.map { tokens(normalize(it.title)) }
        val tokenUniverse = allTokenSets.flatten().toSet()
        // Presence is counted per entry, because each token set already removes repeats within one
        // title. Example: a token in 3 of 5 titles gives 0.6, which meets the default.
        return tokenUniverse.filter { tok ->
            allTokenSets.count { it.contains(tok) }.toDouble() / entries.size >= minPresence
        }.toSet()
    }

    // ---------------------------------------------------------------------------
    // Group resolver: search for a playlist and match folder contents against it
    // ---------------------------------------------------------------------------

    data class GroupResult(
        val folderName: String,
        val playlistId: String,
        val playlistTitle: String,
        val playlistUrl: String,
        val matchedEntries: List<Pair<HistoryEntry, LinkCandidate>>,
        /** Fraction of entries that found a track in the playlist. */
        val coverageScore: Double,
        /** Similarity of the search query to the playlist title (0–1). */
        val folderSimilarity: Double,
        /** The query used to find this playlist (empty when the playlist was not found by search). */
        val commonQuery: String = "",
    )

    /**
     * Search YouTube for playlists using the tokens common to the entries' titles,
     * fetch candidate playlists, and match each entry's title against playlist items.
     *
     * Each entry maps to at most one playlist item (one-to-one).
     *
     * @param folderName  The folder name, stored in the result.
     * @param entries     Entries in this folder.
     * @param queryOverride  Used as the search query when the entries share fewer than
     *                       two common tokens. Pass a localized title to find regional
     *                       YT playlists that aren't named in English.
     */
    suspend fun resolveGroup(
        folderName: String,
        entries: List<HistoryEntry>,
        queryOverride: String? = null,
    ): GroupResult? = withContext(Dispatchers.IO) {
        if (entries.size < 2) return@withContext null

        // Common-token search. If there are fewer than 2 common tokens, fall back to
        // [queryOverride]; without a usable override, skip the search.
        val common = commonTokens(entries, 0.60)
        /**
         * The common tokens come from a Set, so their order in the phrase is not guaranteed to
         * follow title order.
         */
        val searchPhrase: String = if (common.size >= 2) {
            common.joinToString(" ")
        } else if (queryOverride != null && tokens(normalize(queryOverride)).size >= 2) {
            normalize(queryOverride)
        } else {
            return@withContext null
        }
        val generalResp = try {
            repo.searchVideos(searchPhrase, maxResults = 10)
        } catch (_: Throwable) {
            emptyList()
        }
        val playlistOnlyResp = try {
            repo.searchVideos(searchPhrase, maxResults = 10, params = repo.INNERTUBE_FILTER_PLAYLISTS)
        } catch (_: Throwable) {
            emptyList()
        }
        /**
         * The plain search and the playlist-filtered search are combined, and distinctBy removes
         * playlists that appear in both by id.
         */
        val playlistsResp = generalResp + playlistOnlyResp
        val playlists = playlistsResp
            .filter { it.itemType == ItemType.PLAYLIST }
            .distinctBy { it.videoId }

        // Score each playlist by (a) fraction of entries that have a one-to-one match,
        // (b) playlist title similarity to the search phrase.
        var best: GroupResult? = null
        /**
         * The score starts at -1.0, so the first playlist that passes always replaces it, since
         * every score term is non-negative.
         */
        var bestScore = -1.0

        for (pl in playlists) {
            // Skip playlists that are clearly unrelated by title.
            val plSim = similarity(searchPhrase, pl.title)
            if (plSim < 0.25) continue

            // This pauses before each playlist fetch. Playlists rejected by title similarity cost
            // neither a pause nor a request.
            delay(400)
            val plUrl = "https://www.youtube.com/playlist?list=${pl.videoId}"
            val items = try {
                repo.playlistItemsFromUrl(plUrl)
            } catch (_: Throwable) { null } ?: continue
            if (items.isEmpty()) continue

            // One-to-one greedy assignment: each entry → its best unique playlist item.
            val assignments = assignOneToOne(entries, items.withIndex().toList()) { entry, item ->
                val sim = similarity(entry.title, item.title)
                if (sim < 0.40) return@assignOneToOne null
                val ytDur = parseDuration(item.durationStr)
                val durAdj = applyDurationFactor(sim, entry.durationSeconds, ytDur)
                val epAdj = applyEpisodeNumberFactor(
                    durAdj, entry.filename.ifBlank { entry.title }, item.title,
                )
                if (epAdj < 0.3) null else epAdj
            }
            val matched = assignments.map { (entry, item, simAndIdx) ->
                val (sim, idx) = simAndIdx
                val adjSim = sim
                entry to LinkCandidate(
                    entry = entry,
                    videoId = item.videoId,
                    ytUrl = "https://www.youtube.com/watch?v=${item.videoId}",
                    matchedTitle = item.title,
                    channelName = pl.channelName,
                    confidence = adjSim.coerceIn(0.0, 1.0),
                    matchType = MatchType.PLAYLIST_ITEM,
                    playlistId = pl.videoId,
                    playlistTitle = pl.title,
                    playlistIndex = idx,
                    ytDurationSeconds = parseDuration(item.durationStr),
                )
            }

            val coverage = matched.size.toDouble() / entries.size
            // Playlists matching fewer than 30% of the entries are skipped. This also guarantees
            // that matched is not empty, so the average below is never taken over an empty list.
            if (coverage < 0.30) continue // need at least 30% coverage

            val avgConf = matched.map { it.second.confidence }.average()
            // Score heavily favours coverage, then confidence and playlist title similarity.
            val overall = coverage * 2.0 + avgConf + plSim * 0.5
            // The comparison is strict, so on equal scores the earlier playlist in search order is
            // kept.
            if (overall > bestScore) {
                bestScore = overall
                best = GroupResult(
                    folderName = folderName,
                    playlistId = pl.videoId,
                    playlistTitle = pl.title,
                    playlistUrl = plUrl,
                    matchedEntries = matched,
                    coverageScore = coverage,
                    folderSimilarity = plSim,
                    commonQuery = searchPhrase,
                )
            }
        }
        best
    }

    /**
     * Alternative to [resolveGroup]: search YouTube for videos with the same query,
     * pick the single best-matching anchor video, and use the uploading channel's
     * playlists as the playlist search space.
     *
     * Only the SINGLE best-matching anchor video is used, so playlists from
     * unrelated channels are not pulled in.
     */
    suspend fun resolveViaSearchAnchor(
        folderName: String,
        entries: List<HistoryEntry>,
        queryOverride: String? = null,
    ): GroupResult? = withContext(Dispatchers.IO) {
        if (entries.size < 2) return@withContext null
        val common = commonTokens(entries, 0.60)
        val searchPhrase: String = if (common.size >= 2) {
            common.joinToString(" ")
        } else if (queryOverride != null && tokens(normalize(queryOverride)).size >= 2) {
            normalize(queryOverride)
        } else return@withContext null

        val anchorVideos = try {
            repo.searchVideos(searchPhrase, maxResults = 10)
        } catch (_: Throwable) { emptyList() }
        // Find one video whose title best matches the query — use only its channel.
        val anchor = anchorVideos
            .filter { it.itemType == ItemType.VIDEO }
            .map { it to similarity(searchPhrase, it.title) }
            .filter { it.second >= 0.25 }
            .maxByOrNull { it.second }
            ?.first ?: return@withContext null

        // No confirming video: the first channel playlist containing the anchor wins.
        resolveViaChannelPlaylists(folderName, entries, anchor.videoId, confirmVideoId = null)
    }

    /**
     * Enumerate [knownVideoId]'s channel playlists via [YoutubeRepository.fetchChannelPlaylists]
     * and find a playlist that contains that video. Its items become the candidate
     * `items` for the attribution matcher.
     *
     * Returns null if the channel can't be determined or [knownVideoId] isn't in
     * any of the channel's playlists.
     */
    suspend fun resolveViaChannelPlaylists(
        folderName: String,
        entries: List<HistoryEntry>,
        knownVideoId: String,
        confirmVideoId: String? = null,
    ): GroupResult? = withContext(Dispatchers.IO) {
        val oembed = try {
            repo.fetchOEmbedInfo("https://www.youtube.com/watch?v=$knownVideoId")
        } catch (_: Throwable) { null } ?: return@withContext null
        // A blank author URL gives no channel to look up, so the method stops here.
        if (oembed.authorUrl.isBlank()) return@withContext null
        val channelId = repo.resolveChannelIdFromUrl(oembed.authorUrl)
            ?: return@withContext null
        val channelPlaylists = repo.fetchChannelPlaylists(channelId)

        // Find the playlist that CONTAINS knownVideoId.
        //
        // When confirmVideoId != null: prefer the playlist that ALSO contains that video,
        // so a similarly-named sibling playlist from the same channel that only has the
        // anchor video is used only as a fallback.
        //
        // When confirmVideoId == null: the first playlist in channel order that contains
        // knownVideoId wins.
        var fallback: GroupResult? = null
        for ((primaryId, primaryTitle) in channelPlaylists) {
            val primaryItems = try {
                repo.playlistItemsFromUrl("https://www.youtube.com/playlist?list=$primaryId")
            } catch (_: Throwable) { null } ?: continue
            // Only playlists that actually contain the known video are considered, and channel
            // order decides among them.
            if (primaryItems.none { it.videoId == knownVideoId }) continue
            val result = matchEntriesAgainstPlaylist(folderName, entries, primaryId, primaryTitle, primaryItems)
            // Without a confirming video, the first playlist containing the known video is
            // returned right away, and later playlists are never fetched.
            if (confirmVideoId == null) return@withContext result
            // Prefer this playlist if it also contains the confirmed episode video.
            if (primaryItems.any { it.videoId == confirmVideoId }) return@withContext result
            // Hold as fallback in case no subsequent playlist also matches.
            if (fallback == null) fallback = result
        }
        // This is the first playlist that held the known video but not the confirming one, or null
        // if none held the known video.
        fallback
    }

    /**
     * Direct matcher for a known playlist URL: we skip search entirely and run the
     * one-to-one match against the playlist's items. Returns null if the URL has
     * no `list` id or the playlist yields no items.
     */
    suspend fun resolveKnownPlaylist(
        folderName: String,
        entries: List<HistoryEntry>,
        playlistUrl: String,
    ): GroupResult? = withContext(Dispatchers.IO) {
        // Only the list id's character set is captured, so any trailing parameters after it are
        // ignored.
        val listIdMatch = Regex("""[?&]list=([a-zA-Z0-9_-]+)""").find(playlistUrl) ?: return@withContext null
        val listId = listIdMatch.groupValues[1]
        val items = try {
            repo.playlistItemsFromUrl(playlistUrl)
        } catch (_: Throwable) { null }
        if (items.isNullOrEmpty()) return@withContext null

        // The folder name stands in as the playlist title here, because the URL alone carries no
        // title.
        matchEntriesAgainstPlaylist(folderName, entries, listId, folderName, items)
    }

    /**
     * Build a GroupResult by:
     *   1. First pass: hard-match each entry to a playlist item by exact
     *      `videoId` (when entry.videoId is non-blank and matches an item).
     *      Each such item auto-pins to that entry as confidence=1.0.
     *   2. Second pass: greedy one-to-one fuzzy matching for the ENTRIES WITHOUT
     *      a hard videoId match. Items already consumed by step 1 are excluded.
     */
    private fun matchEntriesAgainstPlaylist(
        folderName: String,
        entries: List<HistoryEntry>,
        playlistId: String,
        plTitle: String,
        items: List<com.garsario.core.model.YtSearchItem>,
    ): GroupResult {
        val usedItems = mutableSetOf<Int>()
        val unmatched = mutableListOf<HistoryEntry>()
        // The hard pass runs in entry order, so with duplicate videoIds the first entry claims the
        // item. Every other entry goes to unmatched for the fuzzy pass.
        val hardMatched = entries.mapNotNull { entry ->
            val idx = if (entry.videoId.isBlank()) -1
                      else items.indexOfFirst { it.videoId == entry.videoId }
            // An entry whose videoId points at an item already taken by an earlier entry falls
            // through to fuzzy matching instead of sharing that item.
            if (idx < 0 || idx in usedItems) { unmatched.add(entry); return@mapNotNull null }
            usedItems.add(idx)
            val item = items[idx]
            entry to LinkCandidate(
                entry = entry,
                videoId = item.videoId,
                ytUrl = "https://www.youtube.com/watch?v=${item.videoId}",
                matchedTitle = item.title,
                channelName = item.channelName,
                confidence = 1.0,
                matchType = MatchType.PLAYLIST_ITEM,
                playlistId = playlistId,
                playlistTitle = plTitle,
                playlistIndex = idx + 1,
                ytDurationSeconds = parseDuration(item.durationStr),
            )
        }

        val remainingItems = items.withIndex().filter { it.index !in usedItems }
        val assignments = assignOneToOne(unmatched, remainingItems) { entry, item ->
            val sim = similarity(entry.title, item.title)
            if (sim < 0.40) return@assignOneToOne null
            val ytDur = parseDuration(item.durationStr)
            val durAdj = applyDurationFactor(sim, entry.durationSeconds, ytDur)
            val epAdj = applyEpisodeNumberFactor(
                durAdj, entry.filename.ifBlank { entry.title }, item.title,
            )
            if (epAdj < 0.3) null else epAdj
        }
        val fuzzyMatched = assignments.map { (entry, item, simAndIdx) ->
            val (sim, idx) = simAndIdx
            val adjSim = sim
            entry to LinkCandidate(
                entry = entry,
                videoId = item.videoId,
                ytUrl = "https://www.youtube.com/watch?v=${item.videoId}",
                matchedTitle = item.title,
                channelName = item.channelName,
                confidence = adjSim.coerceIn(0.0, 1.0),
                matchType = MatchType.PLAYLIST_ITEM,
                playlistId = playlistId,
                playlistTitle = plTitle,
                playlistIndex = idx,
                ytDurationSeconds = parseDuration(item.durationStr),
            )
        }

        val matchedEntries = hardMatched + fuzzyMatched
        return GroupResult(
            folderName = folderName,
            playlistId = playlistId,
            playlistTitle = plTitle,
            playlistUrl = "https://www.youtube.com/playlist?list=$playlistId",
            matchedEntries = matchedEntries,
            coverageScore = matchedEntries.size.toDouble() / entries.size.coerceAtLeast(1),
            folderSimilarity = 1.0, // playlist was given, not chosen by title similarity
            commonQuery = "",
        )
    }
}
