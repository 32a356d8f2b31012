package com.garsario.core.remote

import com.garsario.core.FileLog
import com.garsario.core.model.AdStats
import com.garsario.core.model.AdminAdStatRow
import com.garsario.core.model.AdminDashboardStats
import com.garsario.core.model.AdsApp
import com.garsario.core.model.AuthSession
import com.garsario.core.model.CommunitySuggestion
import com.garsario.core.model.UserAd
import com.garsario.core.model.UserAdRequest
import io.ktor.client.HttpClient
import io.ktor.client.engine.android.Android
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.InputStream
import java.net.URLEncoder
import java.time.Instant
import java.time.OffsetDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Client for the app's Supabase project through its REST API (PostgREST tables under /rest/v1). Public
 * calls send the anon key; URL and key come from [RemoteKeys]. Failed requests throw with the server's
 * message, so callers decide what a failure means.
 */
class SupabaseClient {

    private val client: HttpClient = HttpClient(Android) {
        install(HttpTimeout) {
            requestTimeoutMillis = 20_000
            connectTimeoutMillis = 10_000
        }
    }

    private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true }

    /** The app's remote config (the newest row of app_config); null when there is none. */
    suspend fun fetchConfig(): AppRemoteConfig? =
        rest(HttpMethod.Get, "app_config?select=*&order=id.desc&limit=1").jsonArray.firstOrNull()?.let { configOf(it as JsonObject) }

    private fun configOf(o: JsonObject): AppRemoteConfig {
        fun str(k: String) = o[k]?.jsonPrimitive?.contentOrNull
        fun bool(k: String) = o[k]?.jsonPrimitive?.booleanOrNull
        fun int(k: String) = o[k]?.jsonPrimitive?.intOrNull
        val d = AppRemoteConfig()
        return AppRemoteConfig(
            bannerEnabled = bool("banner_enabled") ?: d.bannerEnabled,
            bannerText = str("banner_text") ?: d.bannerText,
            bannerImageUrl = str("banner_image_url") ?: d.bannerImageUrl,
            bannerLinkUrl = str("banner_link_url") ?: d.bannerLinkUrl,
            adEnabled = bool("ad_enabled") ?: d.adEnabled,
            adSeconds = int("ad_seconds") ?: d.adSeconds,
            adFrequency = int("ad_frequency") ?: d.adFrequency,
            adImageUrl = str("ad_image_url") ?: d.adImageUrl,
            adLinkUrl = str("ad_link_url") ?: d.adLinkUrl,
            adFullscreen = bool("ad_fullscreen") ?: d.adFullscreen,
            adConfig = str("ad_config") ?: d.adConfig,
        )
    }

    /** Active community ads whose show window (when set) contains now, newest first. */
    suspend fun fetchCommunityAds(): List<UserAd> {
        val now = Instant.now()
        return json.decodeFromJsonElement<List<UserAd>>(rest(HttpMethod.Get, "user_ads?select=*&active=eq.true&order=id.desc"))
            .filter { ad ->
                ad.showStart?.let { runCatching { OffsetDateTime.parse(it).toInstant() <= now }.getOrDefault(true) } ?: true &&
                    ad.showEnd?.let { runCatching { OffsetDateTime.parse(it).toInstant() >= now }.getOrDefault(true) } ?: true
            }
    }

    /** Community suggestions the admin chose to show (display mode other than "none"). */
    suspend fun fetchActiveSuggestionsAsAds(): List<CommunitySuggestion> =
        json.decodeFromJsonElement(rest(HttpMethod.Get, "community_suggestions?select=*&display_mode=neq.none&order=id.desc"))

    /** Community suggestions, most upvoted first, then newest. */
    suspend fun fetchCommunitySuggestions(): List<CommunitySuggestion> =
        json.decodeFromJsonElement(rest(HttpMethod.Get, "community_suggestions?select=*&order=upvotes.desc,id.desc"))

    /** Ids of the suggestions posted by [installId]. */
    suspend fun fetchMySuggestionIds(installId: String): Set<Long> =
        rest(HttpMethod.Get, "community_suggestions?select=id&install_id=eq.${enc(installId)}").jsonArray
            .mapNotNull { it.jsonObject["id"]?.jsonPrimitive?.longOrNull }.toSet()

    /** Posts a suggestion to the community; null on success, else the error text. */
    suspend fun postCommunitySuggestion(
        ytUrl: String, title: String, thumbnailUrl: String, channelName: String, installId: String, isPlaylist: Boolean,
    ): String? = runCatching {
        rest(HttpMethod.Post, "community_suggestions", buildJsonObject {
            put("yt_url", ytUrl); put("title", title); put("thumbnail_url", thumbnailUrl); put("channel_name", channelName)
            put("install_id", installId); put("is_playlist", isPlaylist); put("upvotes", 0); put("display_mode", "none")
        })
        null
    }.getOrElse { it.message ?: "error" }

    /** One more vote for suggestion [id] (the upvote_suggestion function); true when counted. */
    suspend fun upvoteSuggestion(id: Long): Boolean = quiet(false) {
        rest(HttpMethod.Post, "rpc/upvote_suggestion", buildJsonObject { put("suggestion_id", id) }); true
    }

    /** Deletes my suggestion (matched by id and install id); true when a row went. */
    suspend fun deleteMySuggestion(id: Long, installId: String): Boolean =
        rest(HttpMethod.Delete, "community_suggestions?id=eq.$id&install_id=eq.${enc(installId)}").jsonArray.isNotEmpty()

    /** Reports a community ad as abusive (a row of ad_reports). */
    suspend fun reportAdAbuse(adId: Long, installId: String) {
        rest(HttpMethod.Post, "ad_reports", buildJsonObject { put("ad_id", adId); put("install_id", installId) })
    }

    /** Stores one analytics event (a row of events). */
    suspend fun logEvent(event: JsonObject) {
        rest(HttpMethod.Post, "events", event)
    }

    /** The answer to posting an ad: the server's error text, or the new row's id. */
    data class PostAdResult(val error: String? = null, val insertedId: Long? = null)

    /** Posts a community ad; it waits inactive until the admin approves it. */
    suspend fun postCommunityAd(req: UserAdRequest): PostAdResult = runCatching {
        val row = rest(HttpMethod.Post, "user_ads", json.encodeToJsonElement(req)).jsonArray.firstOrNull()
        PostAdResult(insertedId = row?.jsonObject?.get("id")?.jsonPrimitive?.longOrNull)
    }.getOrElse { PostAdResult(error = it.message ?: "error") }

    suspend fun fetchMyAds(installId: String): List<UserAd> = quiet(emptyList()) {
        json.decodeFromJsonElement(rest(HttpMethod.Get, "user_ads?select=*&install_id=eq.${enc(installId)}&order=id.desc"))
    }

    suspend fun fetchMyAdsByEmail(email: String): List<UserAd> = quiet(emptyList()) {
        json.decodeFromJsonElement(rest(HttpMethod.Get, "user_ads?select=*&email=eq.${enc(email)}&order=id.desc"))
    }

    /** Edits my ad (matched by id and install id); true when a row changed. */
    suspend fun updateMyAd(
        adId: Long, installId: String, title: String, body: String, linkUrl: String, displayMode: String,
        imageUrl: String, videoUrl: String, audioUrl: String,
    ): Boolean = quiet(false) {
        rest(HttpMethod.Patch, "user_ads?id=eq.$adId&install_id=eq.${enc(installId)}", buildJsonObject {
            put("title", title); put("body", body); put("link_url", linkUrl); put("display_mode", displayMode)
            put("image_url", imageUrl); put("video_url", videoUrl); put("audio_url", audioUrl)
        }).jsonArray.isNotEmpty()
    }

    suspend fun deleteMyAd(adId: Long, installId: String): Boolean = quiet(false) {
        rest(HttpMethod.Delete, "user_ads?id=eq.$adId&install_id=eq.${enc(installId)}").jsonArray.isNotEmpty()
    }

    /** Shown, viewed and clicked counts of the events logged for [op] (an ad's "cad_<id>"). */
    suspend fun fetchAdStats(op: String): AdStats = quiet(AdStats()) {
        val events = rest(HttpMethod.Get, "events?select=event&op=eq.${enc(op)}").jsonArray.map { it.jsonObject["event"]?.jsonPrimitive?.contentOrNull }
        AdStats(events.count { it == "ad_shown" }.toLong(), events.count { it == "ad_viewed" }.toLong(), events.count { it == "ad_click" }.toLong())
    }

    /** Uploads an ad's image, video or audio, streamed from [input], to the "ad-media" bucket; its public URL, or null. */
    suspend fun uploadAdMedia(input: InputStream, filename: String, mime: String): String? = quiet(null) {
        call(HttpMethod.Post, "storage/v1/object/ad-media/$filename") {
            header("x-upsert", "true")
            contentType(ContentType.parse(mime))
            setBody(input)
        }
        "${RemoteKeys.supabaseUrl.trimEnd('/')}/storage/v1/object/public/ad-media/$filename"
    }

    /** Exchanges a Google ID token for a Supabase session; null when refused. */
    suspend fun signInWithGoogleIdToken(idToken: String): AuthSession? = quiet(null) {
        val o = Json.parseToJsonElement(call(HttpMethod.Post, "auth/v1/token?grant_type=id_token") {
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject { put("provider", "google"); put("id_token", idToken) }.toString())
        }).jsonObject
        val user = o["user"]?.jsonObject
        val meta = user?.get("user_metadata") as? JsonObject
        AuthSession(
            accessToken = o["access_token"]?.jsonPrimitive?.contentOrNull.orEmpty(),
            email = user?.get("email")?.jsonPrimitive?.contentOrNull.orEmpty(),
            displayName = (meta?.get("full_name") ?: meta?.get("name"))?.jsonPrimitive?.contentOrNull.orEmpty(),
        )
    }

    /** Revokes the session of [accessToken] on the server. */
    suspend fun signOutSession(accessToken: String) {
        quiet(Unit) { call(HttpMethod.Post, "auth/v1/logout", token = accessToken) {} }
    }

    /** One bug report as the admin sees it. */
    @Serializable
    data class BugReport(
        val id: Long = 0,
        val description: String = "",
        @SerialName("install_id") val installId: String = "",
        val device: String = "",
        @SerialName("app_version") val appVersion: String = "",
        @SerialName("screenshot_base64") val screenshotBase64: String = "",
        @SerialName("audio_base64") val audioBase64: String = "",
        val status: String = "new",
        @SerialName("created_at") val createdAt: String = "",
    )

    /** Sends a bug report (a row of bug_reports); true when stored. */
    suspend fun submitBugReport(
        description: String, installId: String, device: String, appVersion: String,
        screenshotBase64: String?, audioBase64: String?,
    ): Boolean = quiet(false) {
        rest(HttpMethod.Post, "bug_reports", buildJsonObject {
            put("description", description); put("install_id", installId); put("device", device)
            put("app_version", appVersion); put("status", "new")
            screenshotBase64?.let { put("screenshot_base64", it) }
            audioBase64?.let { put("audio_base64", it) }
        })
        true
    }

    // ── Admin: every call below is made with the service key typed in Settings ──

    suspend fun fetchAllAdsAdmin(key: String): List<UserAd> = quiet(emptyList()) {
        json.decodeFromJsonElement(rest(HttpMethod.Get, "user_ads?select=*&order=id.desc", key = key))
    }

    /** Number of reports per ad id. */
    suspend fun fetchAdReportCounts(key: String): Map<String, Int> = quiet(emptyMap()) {
        rest(HttpMethod.Get, "ad_reports?select=ad_id", key = key).jsonArray
            .mapNotNull { it.jsonObject["ad_id"]?.jsonPrimitive?.contentOrNull }.groupingBy { it }.eachCount()
    }

    suspend fun setAdActive(id: Long, active: Boolean, key: String) {
        rest(HttpMethod.Patch, "user_ads?id=eq.$id", buildJsonObject { put("active", active) }, key)
    }

    suspend fun deleteAd(id: Long, key: String) {
        rest(HttpMethod.Delete, "user_ads?id=eq.$id", key = key)
    }

    suspend fun updateAdSchedule(
        id: Long, startIso: String?, endIso: String?, adminNote: String, displayMode: String, key: String,
        audioUrl: String, intervalMinutes: Int?, videoUrl: String?,
    ) {
        rest(HttpMethod.Patch, "user_ads?id=eq.$id", buildJsonObject {
            put("show_start", startIso); put("show_end", endIso); put("admin_note", adminNote)
            put("display_mode", displayMode); put("audio_url", audioUrl); put("interval_minutes", intervalMinutes)
            videoUrl?.let { put("video_url", it) }
        }, key)
    }

    /** Drops an ad's reports and brings it back, with later reports ignored. */
    suspend fun clearAdReports(id: Long, key: String) {
        rest(HttpMethod.Delete, "ad_reports?ad_id=eq.$id", key = key)
        rest(HttpMethod.Patch, "user_ads?id=eq.$id", buildJsonObject { put("active", true); put("reports_reviewed", true) }, key)
    }

    suspend fun fetchBugReports(key: String): List<BugReport> =
        json.decodeFromJsonElement(rest(HttpMethod.Get, "bug_reports?select=*&order=id.desc", key = key))

    suspend fun updateBugReportStatus(key: String, id: Long, status: String): Boolean = quiet(false) {
        rest(HttpMethod.Patch, "bug_reports?id=eq.$id", buildJsonObject { put("status", status) }, key).jsonArray.isNotEmpty()
    }

    suspend fun deleteBugReport(key: String, id: Long): Boolean = quiet(false) {
        rest(HttpMethod.Delete, "bug_reports?id=eq.$id", key = key); true
    }

    suspend fun deleteAllBugReports(key: String): Boolean = quiet(false) {
        rest(HttpMethod.Delete, "bug_reports?id=gt.0", key = key); true
    }

    suspend fun fetchAllSuggestionsAdmin(key: String): List<CommunitySuggestion> = quiet(emptyList()) {
        json.decodeFromJsonElement(rest(HttpMethod.Get, "community_suggestions?select=*&order=id.desc", key = key))
    }

    suspend fun deleteSuggestion(id: Long, key: String): Boolean = quiet(false) {
        rest(HttpMethod.Delete, "community_suggestions?id=eq.$id", key = key).jsonArray.isNotEmpty()
    }

    suspend fun updateSuggestionDisplayMode(id: Long, mode: String, key: String): Boolean = quiet(false) {
        rest(HttpMethod.Patch, "community_suggestions?id=eq.$id", buildJsonObject { put("display_mode", mode) }, key).jsonArray.isNotEmpty()
    }

    suspend fun fetchApps(key: String): List<AdsApp> = quiet(emptyList()) {
        json.decodeFromJsonElement(rest(HttpMethod.Get, "apps?select=*&order=id.asc", key = key))
    }

    suspend fun createApp(name: String, key: String): Boolean = quiet(false) {
        rest(HttpMethod.Post, "apps", buildJsonObject { put("name", name) }, key).jsonArray.isNotEmpty()
    }

    suspend fun fetchAppConfigAdmin(appId: Long, key: String): AppRemoteConfig? = quiet(null) {
        rest(HttpMethod.Get, "app_config?select=*&app_id=eq.$appId&limit=1", key = key).jsonArray.firstOrNull()
            ?.let { configOf(it as JsonObject) } ?: AppRemoteConfig()
    }

    /** Replaces the app's config row, so it becomes the newest one the apps fetch. */
    suspend fun updateAppConfigAdmin(appId: Long, config: AppRemoteConfig, adConfigJson: String, key: String): Boolean = quiet(false) {
        val inserted = rest(HttpMethod.Post, "app_config", buildJsonObject {
            put("app_id", appId)
            put("banner_enabled", config.bannerEnabled); put("banner_text", config.bannerText)
            put("banner_image_url", config.bannerImageUrl); put("banner_link_url", config.bannerLinkUrl)
            put("ad_enabled", config.adEnabled); put("ad_seconds", config.adSeconds); put("ad_frequency", config.adFrequency)
            put("ad_image_url", config.adImageUrl); put("ad_link_url", config.adLinkUrl); put("ad_fullscreen", config.adFullscreen)
            put("ad_config", adConfigJson)
        }, key).jsonArray.firstOrNull()
        val newId = inserted?.jsonObject?.get("id")?.jsonPrimitive?.longOrNull ?: return@quiet inserted != null
        rest(HttpMethod.Delete, "app_config?app_id=eq.$appId&id=neq.$newId", key = key)
        true
    }

    /** Totals of the events table: installs, opens, operations, active installs of 7 days, ad counts and breakdowns. */
    suspend fun fetchAdminStats(key: String): AdminDashboardStats? = quiet(null) {
        val rows = rest(HttpMethod.Get, "events?select=*", key = key).jsonArray.map { it.jsonObject }
        fun JsonObject.s(k: String) = this[k]?.jsonPrimitive?.contentOrNull.orEmpty()
        fun count(e: String) = rows.count { it.s("event") == e }
        fun by(list: List<JsonObject>, k: String) = list.groupingBy { it.s(k) }.eachCount().toList().sortedByDescending { it.second }
        val weekAgo = Instant.now().minusSeconds(7 * 86_400L).toString()
        val adRows = rows.filter { it.s("event").startsWith("ad_") && it.s("op").isNotBlank() }
        AdminDashboardStats(
            installs = rows.map { it.s("install_id") }.distinct().size,
            opens = count("app_open"), ops = count("op_run"),
            active7d = rows.filter { it.s("created_at") >= weekAgo }.map { it.s("install_id") }.distinct().size,
            adShown = count("ad_shown"), adViewed = count("ad_viewed"), adClicked = count("ad_click"),
            perAd = adRows.groupBy { it.s("op") }.map { (id, list) ->
                AdminAdStatRow(id, list.count { it.s("event") == "ad_shown" }, list.count { it.s("event") == "ad_viewed" }, list.count { it.s("event") == "ad_click" })
            },
            byCountry = by(rows, "country"), byDevice = by(rows, "device"),
            byOp = by(rows.filter { it.s("event") == "op_run" }, "op"),
        )
    }

    /** The result of [block], or [default] when the request fails (the failure goes to the log). */
    private suspend fun <T> quiet(default: T, block: suspend () -> T): T =
        runCatching { block() }.getOrElse { FileLog.w("Supabase", it.message ?: it.toString()); default }

    private fun enc(v: String): String = URLEncoder.encode(v, "UTF-8")

    /** One REST call with the given [key] (anon by default); the parsed JSON reply, or an empty array. */
    private suspend fun rest(
        method: HttpMethod,
        path: String,
        body: JsonElement? = null,
        key: String = RemoteKeys.supabaseAnonKey,
    ): JsonElement {
        val text = call(method, "rest/v1/$path", key) {
            header("Prefer", "return=representation")
            if (body != null) {
                contentType(ContentType.Application.Json)
                setBody(body.toString())
            }
        }
        return if (text.isBlank()) JsonArray(emptyList()) else Json.parseToJsonElement(text)
    }

    /** One call under the project URL with [key] as API key and [token] as bearer; the reply text, or a throw with the server's message. */
    private suspend fun call(
        method: HttpMethod,
        path: String,
        key: String = RemoteKeys.supabaseAnonKey,
        token: String = key,
        configure: HttpRequestBuilder.() -> Unit,
    ): String = withContext(Dispatchers.IO) {
        val resp = client.request("${RemoteKeys.supabaseUrl.trimEnd('/')}/$path") {
            this.method = method
            header("apikey", key)
            header("Authorization", "Bearer $token")
            configure()
        }
        val text = resp.bodyAsText()
        if (!resp.status.isSuccess()) error("Supabase ${resp.status.value}: $text")
        text
    }
}
