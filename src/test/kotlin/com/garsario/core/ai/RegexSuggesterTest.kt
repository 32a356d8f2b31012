/*
 * Checks the local suggester keeps the text shared around the number, whether the digit is
 * Arabic-Indic or ASCII.
 */
package com.garsario.core.ai

import org.junit.Assert.assertEquals
import org.junit.Test

class RegexSuggesterTest {
    @Test
    fun suggestsTheCommonContextAroundTheNumber() {
        val s = RegexSuggester.suggestLocal(listOf("درس ١ (جديد).mp3", "درس 2 (جديد).mp3", "other.mp3"))
        assertEquals("درس (\\d+) \\(جديد\\)", s.regex)
        assertEquals("درس ١ (جديد).mp3", s.sampleMatch)
    }
}
