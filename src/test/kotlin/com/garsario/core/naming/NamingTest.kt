/*
 * Pins down the naming helpers by example. It covers episode numbers read from file names,
 * including Arabic-Indic digits, and names rebuilt around them. It also covers speed and bitrate
 * read from batch folder names, grouping files into series, and fuzzy title scores. Each test
 * calls the helpers statically with literal inputs, so these results are the contract that callers
 * rely on.
 */
package com.garsario.core.naming

import com.garsario.data.saf.MediaRef
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class NamingTest {
    @Test
    fun episodeNumberIsReadFromArabicIndicDigitsAndTheNameRebuilt() {
        // extractAndClean returns the number and the name with its marker and digits taken out.
        // The number is nullable, hence the !! below.
        val (num, base) = ArabicEpisode.extractAndClean("الحلقة ١٢ - البداية.mp3")
        assertEquals(12, num)
        // The number is written with at least two digits: 12 stays 12, and the 3 below becomes 03.
        assertEquals("12 - البداية.mp3", ArabicEpisode.buildName(num!!, base, "mp3"))
        assertEquals("03 - intro.m4a", ArabicEpisode.applyNumberToName("intro.m4a", 3))
        // The pattern's group picks out the digits, so ٠٧ reads as 7. The title keeps its two
        // words joined by one space, without the extension.
        assertEquals(7 to "درس مقدمة", ArabicEpisode.extractWithPattern("درس-٠٧_مقدمة.mp3", Regex("-(\\d+)_")))
        // A series of 120 needs three digits, so 7 is padded to 007.
        assertEquals("الحلقة 007.mp3", ArabicEpisode.standardName("الحلقة", 7, ArabicEpisode.widthFor(120), "mp3"))
    }

    @Test
    fun onlyMarkedOrLeadingNumbersAreEpisodesButDetectFallsBackToAStandaloneNumber() {
        // PlaylistMatcher relies on "Part (2) 10" giving no episode here.
        assertNull(ArabicEpisode.extractNumber("Part (2) 10"))
        // A leading number counts as an episode: 04 gives 4.
        assertEquals(4, ArabicEpisode.extractNumber("04 - intro.mp3"))
        // extractNumber finds nothing here, so detectNumber falls back to the standalone 05. It
        // ignores 720p, whose digits are joined to a letter.
        assertEquals(5, ArabicEpisode.detectNumber("Show 05 720p.mp4"))
    }

    @Test
    fun batchFolderNamesGiveSpeedAndBitrate() {
        // The speed may use Arabic-Indic digits with a decimal point (١.٥ gives 1.5), and the
        // bitrate carries kbps.
        assertEquals(FolderNameCodec.Spec(1.5f, 48), FolderNameCodec.parse("دروس ١.٥x - 48kbps"))
        // Without a speed, 48k alone gives no Spec at all.
        assertNull(FolderNameCodec.parse("دروس 48k"))
    }

    private fun ref(name: String) = MediaRef("content://x/$name", name, "audio/mpeg", 1, 0)

    @Test
    fun seriesDetectorGroupsEpisodesAndLeavesSinglesOut() {
        // The two files sharing a title and an episode marker form one group named by that title.
        // The lone file is returned among the singles.
        val a = listOf(ref("مسلسل النور الحلقة 1.mp3"), ref("مسلسل النور الحلقة ٢.mp3"), ref("محاضرة منفردة.mp3"))
        val (groups, single) = SeriesDetector.preview(a)
        assertEquals(listOf("مسلسل النور"), groups.map { it.name })
        assertEquals(2, groups[0].files.size)
        assertEquals(listOf("محاضرة منفردة.mp3"), single.map { it.name })
        // An existing folder of the same series claims even a single file.
        assertEquals(mapOf("مسلسل النور" to listOf(a[0])), SeriesDetector.group(listOf(a[0]), listOf("مسلسل النور")))
    }

    @Test
    fun textSimilarityMatchesSpellingVariantsButNotOtherEpisodes() {
        // Titles differing only in the hamza and final-letter spellings score as equal.
        assertEquals(1.0, TextSimilarity.titleSimilarity("مسلسل الأمانة", "مسلسل الامانه"), 1e-9)
        // Different leading episode numbers drop the score to 0, even though the titles are
        // otherwise identical.
        assertEquals(0.0, TextSimilarity.titleSimilarity("01 - مسلسل الأمانة", "02 - مسلسل الأمانة"), 1e-9)
        // A differing number halves the score. 2 against 23 scores the same as 2 against 3, so a
        // number is not matched as a prefix.
        assertEquals(0.5, TextSimilarity.searchScore("امانه 2", "مسلسل الامانه 3"), 1e-9)
        assertEquals(0.5, TextSimilarity.searchScore("الامانه 2", "مسلسل الامانه 23"), 1e-9)
        // "إلى" is a stop word also when written "الى".
        assertEquals(1.0 / 3, TextSimilarity.titleSimilarity("رحلة إلى القمر", "رحلة إلى المريخ"), 1e-9)
        // Two close spellings of one word score 0.6.
        assertEquals(0.6, TextSimilarity.searchScore("كتاب", "كتيب"), 1e-9)
    }
}
