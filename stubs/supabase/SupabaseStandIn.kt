// Stand-in for the Supabase project the app talks to (core/remote/SupabaseClient): a small HTTP server on
// 127.0.0.1 (JDK com.sun.net.httpserver) that keeps its tables in memory and answers the PostgREST shapes the
// client sends under /rest/v1/<table>: GET with column filters (eq, neq, gt, gte, lt, lte, is), order and
// limit; POST inserts (ids and created_at filled in); PATCH and DELETE by the same filters. Requests must
// carry the anon key or the service key it was started with; with the anon key the admin tables (bug_reports,
// ad_reports, apps) can't be read and rows change only when filtered by their install_id. It also keeps files
// uploaded under /storage/v1/object/<bucket>/<name> (served back under .../object/public/...) and answers
// /auth/v1/token?grant_type=id_token (the ID token's payload gives the user) and /auth/v1/logout. Community
// suggestions are rows of community_suggestions; POST /rest/v1/rpc/upvote_suggestion adds one vote to one.
// Not the real service: no SQL, no row security beyond that, no check of the token's signature.
package stubs.supabase

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.Base64
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

class SupabaseStandIn(private val apiKey: String, val serviceKey: String = "stand-in-service-key") {
    private val tables = mutableMapOf<String, MutableList<JsonObject>>()
    private val files = mutableMapOf<String, ByteArray>()
    private val sessions = mutableMapOf<String, String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/rest/v1/") { ex -> ex.use { handleRest(it) } }
        createContext("/storage/v1/object/") { ex -> ex.use { handleStorage(it) } }
        createContext("/auth/v1/") { ex -> ex.use { handleAuth(it) } }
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

    private fun handleStorage(ex: HttpExchange) {
        val path = ex.requestURI.path.removePrefix("/storage/v1/object/")
        if (ex.requestMethod == "GET" && path.startsWith("public/")) {
            val bytes = synchronized(files) { files[path.removePrefix("public/")] } ?: return ex.reply(404, """{"message":"not found"}""")
            ex.sendResponseHeaders(200, bytes.size.toLong()); ex.responseBody.write(bytes); return
        }
        if (ex.requestHeaders.getFirst("apikey") !in setOf(apiKey, serviceKey)) return ex.reply(401, """{"message":"Invalid API key"}""")
        synchronized(files) { files[path] = ex.requestBody.readBytes() }
        ex.reply(200, JsonObject(mapOf("Key" to JsonPrimitive(path))).toString())
    }

    private fun handleAuth(ex: HttpExchange) {
        if (ex.requestHeaders.getFirst("apikey") !in setOf(apiKey, serviceKey)) return ex.reply(401, """{"message":"Invalid API key"}""")
        val bearer = ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")
        when (ex.requestURI.path.removePrefix("/auth/v1/")) {
            "token" -> {
                val idToken = Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject["id_token"]?.let { (it as JsonPrimitive).content }.orEmpty()
                val claims = runCatching {
                    Json.parseToJsonElement(Base64.getUrlDecoder().decode(idToken.split('.')[1]).decodeToString()).jsonObject
                }.getOrNull() ?: return ex.reply(400, """{"message":"Bad ID token"}""")
                val email = (claims["email"] as? JsonPrimitive)?.content ?: return ex.reply(400, """{"message":"No email in ID token"}""")
                val token = UUID.randomUUID().toString()
                synchronized(sessions) { sessions[token] = email }
                val meta = JsonObject(mapOf("full_name" to (claims["name"] ?: JsonPrimitive(""))))
                ex.reply(200, JsonObject(mapOf("access_token" to JsonPrimitive(token),
                    "user" to JsonObject(mapOf("email" to JsonPrimitive(email), "user_metadata" to meta)))).toString())
            }
            "logout" -> if (synchronized(sessions) { sessions.remove(bearer) } != null) ex.reply(204, "") else ex.reply(401, """{"message":"No session"}""")
            else -> ex.reply(404, """{"message":"not found"}""")
        }
    }

    /** Emails of the signed-in sessions. */
    fun signedIn(): Collection<String> = synchronized(sessions) { sessions.values.toList() }

    private fun handleRest(ex: HttpExchange) {
        val key = ex.requestHeaders.getFirst("apikey")
        val body = ex.requestBody.readBytes().decodeToString()
        if (key != apiKey && key != serviceKey) return ex.reply(401, """{"message":"Invalid API key"}""")
        val table = ex.requestURI.path.removePrefix("/rest/v1/")
        val params = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.map {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        val filters = params.filter { it.first !in setOf("select", "order", "limit", "offset") }
        val represent = ex.requestHeaders.getFirst("Prefer")?.contains("return=representation") == true
        if (key == apiKey && ((ex.requestMethod == "GET" && table in setOf("bug_reports", "ad_reports", "apps")) ||
                (ex.requestMethod in setOf("PATCH", "DELETE") && filters.none { it.first == "install_id" }))) {
            return ex.reply(401, """{"message":"permission denied for table $table"}""")
        }
        if (table == "rpc/upvote_suggestion") return upvote(ex, Json.parseToJsonElement(body).jsonObject["suggestion_id"].long())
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

    /** The upvote_suggestion function: one more vote on the community suggestion [id]; its new count. */
    private fun upvote(ex: HttpExchange, id: Long?) = synchronized(tables) {
        val list = tables.getOrPut("community_suggestions") { mutableListOf() }
        val i = list.indexOfFirst { it["id"].long() == id }
        if (i < 0) return@synchronized ex.reply(404, """{"message":"no suggestion $id"}""")
        val votes = (list[i]["upvotes"].long() ?: 0L) + 1
        list[i] = JsonObject(list[i] + ("upvotes" to JsonPrimitive(votes)))
        ex.reply(200, votes.toString())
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
