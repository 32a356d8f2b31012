package com.garsario.data.prefs

import org.json.JSONObject

/**
 * Maps a folder name to its playlist URL as stored in [obj], or null when
 * there is no usable URL.
 */
internal class AllFolderPlaylistUrlsMapper(private val obj: JSONObject) : (String) -> Pair<String, String>? {
    override fun invoke(name: String): Pair<String, String>? {
        // Accepts both the object form {"url":"…"} and a bare string value;
        // blank URLs count as missing.
        val entry = obj.opt(name)
        // Other types, such as numbers or JSONObject.NULL for an explicit null, fall through and
        // yield null.
        val url = when (entry) {
            is JSONObject -> entry.optString("url").takeIf { it.isNotBlank() }
            is String -> entry.takeIf { it.isNotBlank() }
            else -> null
        }
        // A null URL drops the name entirely instead of pairing it with null.
        return url?.let { name to it }
    }

}
