package com.garsario.core.remote

import com.garsario.core.model.CommunitySuggestion
import com.garsario.core.model.UserAd
import com.garsario.core.model.UserAdRequest
import io.ktor.client.HttpClient
import io.ktor.client.engine.android.Android
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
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
import kotlinx.serialization.json.jsonArray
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

    /** The app's remote config (the first row of app_config); null when there is none. */
    suspend fun fetchConfig(): AppRemoteConfig? =
        rest(HttpMethod.Get, "app_config?select=*&limit=1").jsonArray.firstOrNull()?.let { row ->
            val o = row as JsonObject
            fun str(k: String) = o[k]?.jsonPrimitive?.contentOrNull
            fun bool(k: String) = o[k]?.jsonPrimitive?.booleanOrNull
            fun int(k: String) = o[k]?.jsonPrimitive?.intOrNull
            val d = AppRemoteConfig()
            AppRemoteConfig(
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
                ad.showStart?.let { runCatching { Instant.parse(it) <= now }.getOrDefault(true) } ?: true &&
                    ad.showEnd?.let { runCatching { Instant.parse(it) >= now }.getOrDefault(true) } ?: true
            }
    }

    /** Community suggestions the admin chose to show (display mode other than "none"). */
    suspend fun fetchActiveSuggestionsAsAds(): List<CommunitySuggestion> =
        json.decodeFromJsonElement(rest(HttpMethod.Get, "community_suggestions?select=*&display_mode=neq.none&order=id.desc"))

    /** Reports a community ad as abusive (a row of ad_reports). */
    suspend fun reportAdAbuse(adId: Long, installId: String) {
        rest(HttpMethod.Post, "ad_reports", buildJsonObject { put("ad_id", adId); put("install_id", installId) })
    }

    /** Stores one analytics event (a row of events). */
    suspend fun logEvent(event: JsonObject) {
        rest(HttpMethod.Post, "events", event)
    }

    // ── library branch: community members ──────────────────────────────────

    /** The outcome of a community post: the server's error, or the new row's id. */
    data class PostResult(val error: String?, val insertedId: Long?)

    /** Posts a community ad (a row of user_ads); failures come back as the error text. */
    suspend fun postCommunityAd(request: UserAdRequest): PostResult = runCatching {
        val row = rest(HttpMethod.Post, "user_ads", json.encodeToJsonElement(UserAdRequest.serializer(), request))
        PostResult(null, (row.jsonArray.firstOrNull() as? JsonObject)?.get("id")?.jsonPrimitive?.longOrNull)
    }.getOrElse { PostResult(it.message ?: "error", null) }

    /** One REST call with the given [key] (anon by default); the parsed JSON reply, or an empty array. */
    private suspend fun rest(
        method: HttpMethod,
        path: String,
        body: JsonElement? = null,
        key: String = RemoteKeys.supabaseAnonKey,
    ): JsonElement = withContext(Dispatchers.IO) {
        val resp = client.request("${RemoteKeys.supabaseUrl.trimEnd('/')}/rest/v1/$path") {
            this.method = method
            header("apikey", key)
            header("Authorization", "Bearer $key")
            header("Prefer", "return=representation")
            if (body != null) {
                contentType(ContentType.Application.Json)
                setBody(body.toString())
            }
        }
        val text = resp.bodyAsText()
        if (!resp.status.isSuccess()) error("Supabase ${resp.status.value}: $text")
        if (text.isBlank()) JsonArray(emptyList()) else Json.parseToJsonElement(text)
    }
}
