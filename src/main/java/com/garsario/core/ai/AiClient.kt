/*
 * Sends a prompt built from audio file names to a language-model provider and turns the reply into
 * either one regex string or a list of new names. Both public suspend functions switch to
 * Dispatchers.IO and wrap their work in runCatching, so HTTP, JSON and missing-content errors come
 * back as a failed Result. The provider's openAiCompatible flag picks between two request and
 * response shapes. Each shape builds its URL through the endpoint extension, which reads the
 * shared companion host. Each reply is checked for HTTP success, then for an error object, then
 * for its text field, before the calling function post-processes it.
 */
package com.garsario.core.ai

import io.ktor.client.HttpClient
import io.ktor.client.engine.android.Android
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.headers
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.addJsonObject

/**
 * يستدعي مزوّدي الذكاء الاصطناعي لاقتراح تعبير regex يلتقط رقم "الحلقة"
 * أو أسماء موحّدة للملفات. يدعم المزوّدات المتوافقة مع OpenAI والمزوّدات بنمط Anthropic.
 */
class AiClient {

    /**
     * One client serves every call of this instance and is not closed here; a request gets up to
     * 30 seconds overall and 10 seconds to connect.
     */
    private val client: HttpClient = HttpClient(Android) {
        install(HttpTimeout) {
            requestTimeoutMillis = 30_000
            connectTimeoutMillis = 10_000
            socketTimeoutMillis = 30_000
        }
    }

    private val json = Json { ignoreUnknownKeys = true }

    /**
     * يطلب من الذكاء الاصطناعي اقتراح regex واحد يلتقط رقم الحلقة
     * (مع مجموعة التقاط واحدة) عبر كل أسماء الملفات.
     */
    suspend fun suggestRegex(
        provider: AiProvider,
        apiKey: String,
        fileNames: List<String>,
    ): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            val prompt = buildPrompt(fileNames)
            val raw = if (provider.openAiCompatible) {
                callOpenAi(provider, apiKey, prompt)
            } else {
                callAnthropic(provider, apiKey, prompt)
            }
            // The cleaned text is returned as it is; nothing here compiles it as a pattern.
            cleanRegex(raw)
        }
    }

    /**
     * يطلب من الذكاء الاصطناعي ابتكار أسماء موحّدة لمجموعة ملفات.
     *
     * يُعيد قائمة الأسماء كما وردت في مصفوفة JSON من الرد.
     */
    suspend fun suggestNames(
        provider: AiProvider,
        apiKey: String,
        fileNames: List<String>,
        prefix: String,
    ): Result<List<String>> = withContext(Dispatchers.IO) {
        runCatching {
            val prompt = buildNamePrompt(fileNames, prefix)
            val raw = if (provider.openAiCompatible) {
                callOpenAi(provider, apiKey, prompt)
            } else {
                callAnthropic(provider, apiKey, prompt)
            }
            // استخرج ما بين أول '[' وآخر ']' (قد يُغلّف الرد بنص إضافي).
            val start = raw.indexOf('[')
            // Example: a reply `Here: ["A 01 - x.mp3","A 02 - y.mp3"] done` slices to the
            // bracketed part, giving two names.
            val end = raw.lastIndexOf(']')
            // With no brackets, or with ']' only before '[', the slice is "[]", so the call
            // succeeds with an empty list.
            val slice = if (start >= 0 && end > start) raw.substring(start, end + 1) else "[]"
            val arr = json.parseToJsonElement(slice) as? JsonArray
                ?: error("استجابة غير متوقعة")
            // Objects and nested arrays are skipped, and the list length is not checked against
            // fileNames.
            arr.mapNotNull { (it as? JsonPrimitive)?.content?.trim() }
        }
    }

    /**
     * Unlike buildPrompt, this prompt lists every name; the prefix is written twice, once in the
     * format and once in the example.
     */
    private fun buildNamePrompt(fileNames: List<String>, prefix: String): String {
        val list = fileNames.joinToString("\n")
        return buildString {
            append("إليك أسماء ملفات صوتية عربية (قد تكون فوضوية):\n")
            append(list)
            append("\n\n")
            append("اقترح اسماً نظيفاً موحّداً لكل ملف بالترتيب نفسه، بصيغة «")
            append(prefix)
            append(" رقم - عنوان.الامتداد» (مثال: «")
            append(prefix)
            append(" 01 - سورة البقرة.mp3»). ")
            append("أعد فقط مصفوفة JSON من السلاسل، نصّاً واحداً لكل ملف بنفس الترتيب، بلا أي شرح.")
        }
    }

    private fun buildPrompt(fileNames: List<String>): String {
        // Only the first 20 names go into the prompt, so the suggested pattern is expected to
        // carry over to the rest.
        val list = fileNames.take(20).joinToString("\n")
        return buildString {
            append("أنت خبير regex. إليك أسماء ملفات صوتية عربية:\n")
            append(list)
            append("\n\n")
            append("اقترح تعبير regex واحد يلتقط رقم الحلقة في مجموعة التقاط واحدة (\\d+). ")
            append("أعد التعبير فقط بدون أي شرح أو علامات تنصيص.")
        }
    }

    private suspend fun callOpenAi(
        provider: AiProvider,
        apiKey: String,
        prompt: String,
    ): String {
        val body = buildJsonObject {
            put("model", provider.model)
            // Temperature 0 asks the provider for its most repeatable reply.
            put("temperature", 0)
            putJsonArray("messages") {
                addJsonObject {
                    put("role", "user")
                    put("content", prompt)
                }
            }
        }
        // The path is appended with no separator, so the provider's baseUrl must end in "/".
        val response = client.preparePost("${provider.endpoint}chat/completions") {
            headers { append("Authorization", "Bearer $apiKey") }
            contentType(ContentType.Application.Json)
            setBody(body.toString())
        }.execute()
        // The body is read before the status check so that a failure message can include up to 400
        // characters of the provider's reply.
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) {
            error("HTTP ${response.status.value}: ${text.take(400)}")
        }
        val root = json.parseToJsonElement(text) as? JsonObject
            ?: error("استجابة غير متوقعة: ${text.take(400)}")
        // An error object in a 2xx body is reported as the failure before the content lookup.
        root.providerError()?.let { error(it) }
        // Follows choices[0].message.content; a missing or mistyped step at any level yields null
        // and so the no-content error.
        return (root["choices"] as? JsonArray)?.getOrNull(0)
            ?.asObject()?.get("message")?.asObject()?.get("content")?.asText()
            ?: error("لا يوجد محتوى في الرد: ${text.take(400)}")
    }

    private suspend fun callAnthropic(
        provider: AiProvider,
        apiKey: String,
        prompt: String,
    ): String {
        val body = buildJsonObject {
            put("model", provider.model)
            // This request shape carries max_tokens, capping the reply at 2048 tokens, and sends
            // no temperature.
            put("max_tokens", 2048)
            putJsonArray("messages") {
                addJsonObject {
                    put("role", "user")
                    putJsonArray("content") {
                        addJsonObject {
                            put("type", "text")
                            put("text", prompt)
                        }
                    }
                }
            }
        }
        val response = client.preparePost("${provider.endpoint}messages") {
            headers {
                append("x-api-key", apiKey)
                append("anthropic-version", "2023-06-01")
            }
            contentType(ContentType.Application.Json)
            setBody(body.toString())
        }.execute()
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) {
            error("HTTP ${response.status.value}: ${text.take(400)}")
        }
        val root = json.parseToJsonElement(text) as? JsonObject
            ?: error("استجابة غير متوقعة: ${text.take(400)}")
        root.providerError()?.let { error(it) }
        // Only the first content block's text is used; any later blocks are ignored.
        return (root["content"] as? JsonArray)?.getOrNull(0)
            ?.asObject()?.get("text")?.asText()
            ?: error("لا يوجد محتوى في الرد: ${text.take(400)}")
    }

    // يرصد حقل `error` في جسم الرد (حتى مع حالة 2xx) ويُعيد رسالة المزوّد
    // بدل أن نقرأ `choices`/`content` فيُعطي تشخيصاً مضلّلاً ("لا يوجد محتوى في الرد").
    private fun JsonObject.providerError(): String? {
        val err = this["error"] ?: return null
        // An error that is a plain string rather than an object returns null here, so the caller
        // goes on to look for content.
        val obj = err.asObject() ?: return null
        // If the error object has no text message, the whole error JSON is shown instead.
        val message = obj["message"]?.asText() ?: err.toString()
        return "خطأ المزوّد: $message"
    }

    /** The provider's base URL, on [host] when a setting points the providers elsewhere. */
    private val AiProvider.endpoint: String
        get() = host?.let { baseUrl.replaceFirst(Regex("^https?://[^/]+"), it.trimEnd('/')) } ?: baseUrl

    companion object {
        /** Scheme and host (e.g. http://127.0.0.1:8080) that take the place of every provider's own; null keeps them. */
        @Volatile var host: String? = null
    }

    private fun JsonElement.asObject(): JsonObject? = this as? JsonObject
    /**
     * Any primitive gives its content, so numbers and booleans come back as text too.
     */
    private fun JsonElement.asText(): String? = (this as? JsonPrimitive)?.content

    /**
     * ينظّف رد النموذج: يحذف أسوار ``` ويقتصر على السطر الأول غير الفارغ،
     * ويحذف علامات القطع (`) والتنصيص والمسافات من طرفيه؛ وإلا يُعيد الرد مشذّباً.
     */
    private fun cleanRegex(raw: String): String {
        // Trace: "```regex\nEp(\d+)\n```" loses the first line because it starts with a fence and
        // contains a newline, then the closing fence is removed, then the text is trimmed, which
        // leaves "Ep(\d+)". A reply of `(\d+)` in backticks loses the backticks to give (\d+).
        val line = raw.trim()
            .let { if (it.startsWith("```") && '\n' in it) it.substringAfter('\n') else it.removePrefix("```") }
            .removeSuffix("```")
            .trim()
            .lineSequence()
            .firstOrNull { it.isNotBlank() }
            ?.trim('`', '"', ' ')
        // If every line is blank, for example a reply that held only fences, the trimmed raw reply
        // is returned instead.
        return line ?: raw.trim()
    }
}
