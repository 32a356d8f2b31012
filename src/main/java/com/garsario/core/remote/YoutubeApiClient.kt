package com.garsario.core.remote

import com.garsario.core.model.YoutubeAnalyzeRequest
import com.garsario.core.model.YoutubeAnalyzeResponse
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * Client of the YouTube analysis API that [com.garsario.data.repo.YoutubeRepository] calls: POST {base}/analyze
 * with a [YoutubeAnalyzeRequest], and the length of a GET {base}/fetch download asked with a one-byte Range.
 */
class YoutubeApiClient {
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()
    private val json = Json { ignoreUnknownKeys = true }

    /** Analyzes a video or playlist link; throws with the server's message when it refuses. */
    suspend fun analyze(apiUrl: String, request: YoutubeAnalyzeRequest): YoutubeAnalyzeResponse = withContext(Dispatchers.IO) {
        val body = json.encodeToString(YoutubeAnalyzeRequest.serializer(), request)
            .toRequestBody("application/json".toMediaType())
        http.newCall(Request.Builder().url("${apiUrl.trim().trimEnd('/')}/analyze").post(body).build()).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw Exception(errorMessage(resp, text))
            json.decodeFromString(YoutubeAnalyzeResponse.serializer(), text)
        }
    }

    /** Total bytes of a download URL (a /fetch link), from the Content-Range of a bytes=0-0 request; 0 when unknown. */
    suspend fun fetchLength(fetchUrl: String): Long = withContext(Dispatchers.IO) {
        runCatching {
            http.newCall(Request.Builder().url(fetchUrl).header("Range", "bytes=0-0").build()).execute().use { resp ->
                resp.header("Content-Range")?.substringAfterLast('/')?.toLongOrNull()
                    ?: resp.body?.contentLength()?.takeIf { resp.code == 200 } ?: 0L
            }
        }.getOrDefault(0L)
    }

    companion object {
        /** The server's own words for a refusal ("detail" or "error" of a JSON body), else the status line. */
        fun errorMessage(resp: Response, text: String): String =
            runCatching { JSONObject(text).let { it.optString("detail").ifBlank { it.optString("error") } } }
                .getOrNull()?.takeIf { it.isNotBlank() } ?: "HTTP ${resp.code}"
    }
}
