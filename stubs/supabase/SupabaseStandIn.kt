// Stand-in for the Supabase project the app talks to (core/remote/SupabaseClient): a small HTTP server on
// 127.0.0.1 (JDK com.sun.net.httpserver) that keeps its tables in memory and answers the PostgREST shapes the
// client sends under /rest/v1/<table>: GET with column filters (eq, neq, gt, gte, lt, lte, is), order and
// limit; POST inserts (ids and created_at filled in); PATCH and DELETE by the same filters. Requests must
// carry the apikey it was started with. Not the real service: no SQL, no row security.
package stubs.supabase

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

class SupabaseStandIn(private val apiKey: String) {
    private val tables = mutableMapOf<String, MutableList<JsonObject>>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/rest/v1/") { ex -> ex.use { handleRest(it) } }
        start()
    }

    /** Base URL to hand to the app, e.g. http://127.0.0.1:41234 */
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    /** Rows of [table] as the server holds them now. */
    fun rows(table: String): List<JsonObject> = synchronized(tables) { tables[table].orEmpty().toList() }

    /** Inserts [row] as a POST would and returns it with its id. */
    fun insert(table: String, row: JsonObject): JsonObject = synchronized(tables) {
        val list = tables.getOrPut(table) { mutableListOf() }
        val fill = mutableMapOf<String, JsonElement>()
        if (row["id"] == null) fill["id"] = JsonPrimitive((list.maxOfOrNull { it["id"].long() ?: 0L } ?: 0L) + 1)
        if (row["created_at"] == null) fill["created_at"] = JsonPrimitive(Instant.now().toString())
        JsonObject(fill + row).also { list.add(it) }
    }

    fun stop() = server.stop(0)

    private fun handleRest(ex: HttpExchange) {
        if (ex.requestHeaders.getFirst("apikey") != apiKey) return ex.reply(401, """{"message":"Invalid API key"}""")
        val table = ex.requestURI.path.removePrefix("/rest/v1/")
        val params = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.map {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        val filters = params.filter { it.first !in setOf("select", "order", "limit", "offset") }
        val body = ex.requestBody.readBytes().decodeToString()
        val represent = ex.requestHeaders.getFirst("Prefer")?.contains("return=representation") == true
        synchronized(tables) {
            val list = tables.getOrPut(table) { mutableListOf() }
            val hits = list.filter { row -> filters.all { (col, f) -> matches(row[col], f) } }
            when (ex.requestMethod) {
                "GET" -> {
                    var out = hits
                    params.firstOrNull { it.first == "order" }?.second?.split(',')?.reversed()?.forEach { o ->
                        val col = o.substringBefore('.')
                        out = out.sortedWith(compareBy<JsonObject> { key(it[col]) }.let { c -> if (".desc" in o) c.reversed() else c })
                    }
                    val offset = params.firstOrNull { it.first == "offset" }?.second?.toInt() ?: 0
                    val limit = params.firstOrNull { it.first == "limit" }?.second?.toInt() ?: Int.MAX_VALUE
                    ex.reply(200, JsonArray(out.drop(offset).take(limit)).toString())
                }
                "POST" -> {
                    val parsed = Json.parseToJsonElement(body)
                    val rows = (parsed as? JsonArray ?: JsonArray(listOf(parsed))).map { insert(table, it.jsonObject) }
                    ex.reply(201, if (represent) JsonArray(rows).toString() else "")
                }
                "PATCH" -> {
                    val patch = Json.parseToJsonElement(body).jsonObject
                    val updated = hits.map { old -> JsonObject(old + patch).also { list[list.indexOf(old)] = it } }
                    ex.reply(if (represent) 200 else 204, if (represent) JsonArray(updated).toString() else "")
                }
                "DELETE" -> {
                    list.removeAll(hits.toSet())
                    ex.reply(if (represent) 200 else 204, if (represent) JsonArray(hits).toString() else "")
                }
                else -> ex.reply(405, """{"message":"method not allowed"}""")
            }
        }
    }

    /** One PostgREST filter such as "eq.5", "gte.2024-01-01", "is.null". */
    private fun matches(value: JsonElement?, filter: String): Boolean {
        val op = filter.substringBefore('.')
        val arg = filter.substringAfter('.')
        val v = (value as? JsonPrimitive)?.takeIf { it !is JsonNull }?.contentOrNull
        return when (op) {
            "eq" -> v == arg
            "neq" -> v != arg
            "is" -> if (arg == "null") v == null else v == arg
            "gt" -> v != null && compareKeys(value, arg) > 0
            "gte" -> v != null && compareKeys(value, arg) >= 0
            "lt" -> v != null && compareKeys(value, arg) < 0
            "lte" -> v != null && compareKeys(value, arg) <= 0
            else -> false
        }
    }

    private fun compareKeys(value: JsonElement?, arg: String): Int {
        val n = value.long()
        return if (n != null && arg.toLongOrNull() != null) n.compareTo(arg.toLong()) else (value as JsonPrimitive).content.compareTo(arg)
    }

    private fun key(e: JsonElement?): Comparable<*>? =
        (e as? JsonPrimitive)?.takeIf { it !is JsonNull }?.let { it.longOrNull ?: it.content }

    private fun JsonElement?.long(): Long? = (this as? JsonPrimitive)?.longOrNull

    private fun HttpExchange.reply(code: Int, text: String) {
        val bytes = text.toByteArray()
        responseHeaders.add("Content-Type", "application/json")
        sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) responseBody.write(bytes)
    }

    private inline fun HttpExchange.use(block: (HttpExchange) -> Unit) =
        try { block(this) } catch (e: Exception) { runCatching { reply(500, JsonObject(mapOf("message" to JsonPrimitive(e.toString()))).toString()) } } finally { close() }
}
