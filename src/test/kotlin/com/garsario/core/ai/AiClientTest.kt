package com.garsario.core.ai

import com.garsario.AppHarness
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** AiClient against the providers' stand-in: the OpenAI-style request and reply. */
class AiClientTest {
    /**
     * No harness app runs here, so the host is set by hand.
     */
    init { AiClient.host = AppHarness.ai.url }

    @Test
    fun anOpenAiStyleRegexReplyIsCleanedAndCapturesTheNumber() = runBlocking {
        val regex = AiClient().suggestRegex(AiProvider.GEMINI, "user-key", listOf("Lesson 3 intro.mp3", "Lesson 12 end.mp3")).getOrThrow()
        assertEquals("7", Regex(regex).find("Lesson 7 more")!!.groupValues[1])
        assertTrue(AppHarness.ai.prompts.last().contains("Lesson 12 end.mp3"))
    }
}
