// Stand-in for the cloud AI providers core/ai/AiClient calls with the user's key: a small HTTP server on
// 127.0.0.1 (JDK com.sun.net.httpserver) that answers the two request shapes the client sends, OpenAI-style
// POST .../chat/completions (Authorization: Bearer <key>) and Anthropic-style POST .../messages (x-api-key,
// anthropic-version), under any provider's path. It reads the file names out of the prompt and does the work
// the prompt asks for: one clean name per file ("<prefix> NN - title.ext", the number found in the name, the
// words every name shares dropped from the title), or one regex that captures the episode number. A request
// without a key gets 401. Not a language model: no other prompts.
package stubs.ai

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.addJsonObject

class AiStandIn {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex -> ex.use { handle(it) } }
        start()
    }

    /** Scheme and host to hand to the app, e.g. http://127.0.0.1:41234 */
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    /** Prompts received, oldest first. */
    val prompts: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        // The whole request is read before any answer, so the client gets an early refusal too.
        val text = ex.requestBody.readBytes().decodeToString()
        val path = ex.requestURI.path
        val anthropic = path.endsWith("/messages")
        if (ex.requestMethod != "POST" || !(anthropic || path.endsWith("/chat/completions"))) {
            return ex.reply(404, """{"error":{"message":"Not found"}}""")
        }
        val key = if (anthropic) ex.requestHeaders.getFirst("x-api-key")
        else ex.requestHeaders.getFirst("Authorization")?.substringAfter("Bearer", "")?.trim()
        if (key.isNullOrBlank() || (anthropic && ex.requestHeaders.getFirst("anthropic-version") == null)) {
            return ex.reply(401, """{"error":{"message":"Invalid API key"}}""")
        }
        val body = Json.parseToJsonElement(text).jsonObject
        val content = body["messages"]!!.jsonArray.last().jsonObject["content"]!!
        val prompt = if (anthropic) content.jsonArray.first().jsonObject["text"]!!.jsonPrimitive.content
        else content.jsonPrimitive.content
        prompts += prompt
        val answer = answer(prompt)
        val model = body["model"]?.jsonPrimitive?.contentOrNull.orEmpty()
        val reply = if (anthropic) buildJsonObject {
            put("type", "message"); put("role", "assistant"); put("model", model)
            putJsonArray("content") { addJsonObject { put("type", "text"); put("text", answer) } }
        } else buildJsonObject {
            put("object", "chat.completion"); put("model", model)
            putJsonArray("choices") {
                addJsonObject {
                    put("index", 0)
                    put("message", buildJsonObject { put("role", "assistant"); put("content", answer) })
                }
            }
        }
        ex.reply(200, reply.toString())
    }

    /** The prompt lists the names one a line after its first line, up to a blank line. */
    private fun answer(prompt: String): String {
        val names = prompt.lines().drop(1).takeWhile { it.isNotBlank() }
        return if ("JSON" in prompt) {
            val prefix = prompt.substringAfter('«').substringBefore(" رقم").trim()
            JsonArray(cleanNames(names, prefix).map { JsonPrimitive(it) }).toString()
        } else numberRegex(names)
    }

    private val number = Regex("(?<![\\p{L}\\d])\\d{1,4}(?![\\p{L}\\d])")

    private fun digits(s: String) = s.map { c ->
        when (c) {
            in '\u0660'..'\u0669' -> '0' + (c - '\u0660')
            in '\u06F0'..'\u06F9' -> '0' + (c - '\u06F0')
            else -> c
        }
    }.joinToString("")

    private fun cleanNames(names: List<String>, prefix: String): List<String> {
        val stems = names.map { digits(it.substringBeforeLast('.', it)) }
        val hits = stems.map { number.find(it) }
        val width = maxOf(2, hits.maxOf { it?.value?.toInt() ?: 0 }.toString().length)
        val words = stems.zip(hits).map { (s, m) -> s.removeRange(m?.range ?: IntRange.EMPTY).split(Regex("[\\s_.\\-]+")).filter { it.isNotEmpty() } }
        // Words that every numbered name carries (the series name, "episode") are no part of a title.
        val shared = words.filterIndexed { i, _ -> hits[i] != null }.map { it.toSet() }.reduceOrNull { a, b -> a intersect b }.orEmpty()
        return names.mapIndexed { i, name ->
            val m = hits[i] ?: return@mapIndexed name
            val title = words[i].filter { it !in shared }.joinToString(" ")
            val ext = name.substringAfterLast('.', "")
            "$prefix ${m.value.toInt().toString().padStart(width, '0')}" + (if (title.isEmpty()) "" else " - $title") +
                (if (ext.isEmpty()) "" else ".$ext")
        }
    }

    /** The text that stands right before the number in every numbered name, then the number's group. */
    private fun numberRegex(names: List<String>): String {
        val before = names.map { digits(it) }.mapNotNull { n -> number.find(n)?.let { n.substring(0, it.range.first) } }
        val common = before.reduceOrNull { a, b -> a.takeLast(a.reversed().commonPrefixWith(b.reversed()).length) }.orEmpty()
        return (if (common.isEmpty()) "" else Regex.escape(common)) + "(\\d+)"
    }

    private fun HttpExchange.reply(code: Int, text: String) {
        val bytes = text.toByteArray()
        responseHeaders.add("Content-Type", "application/json")
        sendResponseHeaders(code, bytes.size.toLong())
        responseBody.write(bytes)
    }
}
