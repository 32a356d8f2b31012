/*
 * Counts searches per source and reads back the most frequent ones, with every database call moved
 * to the IO dispatcher. record increments a stored count by reading it and then upserting, and the
 * top queries read the same table through the same DAO.
 */
package com.garsario.data.history

import android.content.Context
import com.garsario.data.db.AppDatabase
import com.garsario.data.db.SearchQueryEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 搜索统计: 记录搜索词, 并按来源查询搜索次数最多的 top N。
 * 数据库出错时不抛出: 写入被忽略, 查询返回空列表。
 */
class SearchStatsStore(context: Context) {
    private val dao = AppDatabase.get(context.applicationContext).searchQueryDao()

    suspend fun record(query: String, source: String): Unit = withContext(Dispatchers.IO) {
        val trimmed = query.trim()
        if (trimmed.length < 2) return@withContext // 少于 2 个字符的搜索不入库
        runCatching {
            // The key joins source and trimmed text, so "  cats " from "library" becomes
            // "library:cats" and is counted apart from "youtube:cats".
            val id = "$source:$trimmed"
            // A first search has no row yet, so counting starts from 0 and stores 1.
            val cur = dao.getCount(id) ?: 0
            dao.upsert(
                key = id,
                query = trimmed,
                source = source,
                newCount = cur + 1,
                now = System.currentTimeMillis(),
            )
        }
    }

    suspend fun topLibraryQueries(limit: Int = 10): List<SearchQueryEntity> = withContext(Dispatchers.IO) {
        // The source literal must match the source string passed to record, or no rows come back.
        runCatching { dao.topBySource("library", limit) }.getOrDefault(emptyList())
    }

    suspend fun topYoutubeQueries(limit: Int = 10): List<SearchQueryEntity> = withContext(Dispatchers.IO) {
        runCatching { dao.topBySource("youtube", limit) }.getOrDefault(emptyList())
    }
}
