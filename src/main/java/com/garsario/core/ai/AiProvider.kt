/*
 * Lists the AI providers used for regex suggestions. Each entry carries a display label, a base
 * URL, a model id, the page where a key is obtained, and a flag for whether it uses the OpenAI
 * chat format. The from() function turns a stored name back into an entry.
 */
package com.garsario.core.ai

/**
 * مزوّدو الذكاء الاصطناعي لاقتراح regex. تنسيق OpenAI Chat Completions متوافق مع معظم
 * المزوّدين. Gemini يدعم endpoint متوافق (openai/). Anthropic يحتاج تنسيقاً مختلفاً
 * ([openAiCompatible] = false).
 */
enum class AiProvider(
    val display: String,
    val baseUrl: String,
    val model: String,
    val keyUrl: String,
    val openAiCompatible: Boolean = true,
) {
    /**
     * The offline entry has an empty URL, model and key page, and is also the fallback of from().
     */
    LOCAL(
        "بدون إنترنت (محلي)", "", "", "",
    ),
    GEMINI(
        "Google Gemini (مجاني)",
        "https://generativelanguage.googleapis.com/v1beta/openai/",
        "gemini-2.0-flash",
        "https://aistudio.google.com/apikey",
    ),
    GROQ(
        "Groq (مجاني وسريع)",
        "https://api.groq.com/openai/v1/",
        "llama-3.3-70b-versatile",
        "https://console.groq.com/keys",
    ),
    OPENROUTER(
        "OpenRouter (نماذج مجانية)",
        "https://openrouter.ai/api/v1/",
        "meta-llama/llama-3.3-70b-instruct:free",
        "https://openrouter.ai/keys",
    ),
    OPENAI(
        "OpenAI",
        "https://api.openai.com/v1/",
        "gpt-4o-mini",
        "https://platform.openai.com/api-keys",
    ),
    /**
     * This is the only entry with the OpenAI-compatible flag turned off.
     */
    ANTHROPIC(
        "Anthropic Claude",
        "https://api.anthropic.com/v1/",
        "claude-haiku-4-5",
        "https://console.anthropic.com/settings/keys",
        openAiCompatible = false,
    ),
    ;

    companion object {
        /**
         * Matches the enum constant name exactly, case included, and falls back to LOCAL for
         * anything else, so "GEMINI" yields GEMINI while "gemini" or an empty string yields LOCAL.
         */
        fun from(name: String): AiProvider =
            entries.firstOrNull { it.name == name } ?: LOCAL
    }
}
