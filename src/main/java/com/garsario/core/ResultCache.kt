/*
 * save, load, clear and clearAll all reach their file through dir(), and the first three also go
 * through file(); load gives null when the file is missing or its text isn't valid JSON.
 */
package com.garsario.core

import android.content.Context
import org.json.JSONObject
import java.io.File

/* One JSON file per key under filesDir/result_cache; all failures are ignored. */
object ResultCache {

    /**
     * mkdirs runs on every access, so the first save finds the folder; if the folder already
     * exists, it does nothing.
     */
    private fun dir(ctx: Context): File {
        val d = File(ctx.filesDir, "result_cache")
        d.mkdirs()
        return d
    }

    /**
     * The file name is the key's hashCode, which can be negative, giving a name such as
     * "-42.json".
     */
    private fun file(ctx: Context, key: String): File =
        File(dir(ctx), "${key.hashCode()}.json")

    fun save(ctx: Context, key: String, json: JSONObject) {
        runCatching { file(ctx, key).writeText(json.toString()) }
    }

    fun load(ctx: Context, key: String): JSONObject? = runCatching {
        val f = file(ctx, key)
        if (!f.exists()) null else JSONObject(f.readText())
    }.getOrNull()

    fun clear(ctx: Context, key: String) {
        runCatching { file(ctx, key).delete() }
    }

    /**
     * When listFiles returns null, nothing is deleted.
     */
    fun clearAll(ctx: Context) {
        runCatching { dir(ctx).listFiles()?.forEach { it.delete() } }
    }
}
