package com.garsario.data.history

/**
 * التحديثات المطلوبة على رابط يوتيوب لمقطع (يربط ملف محلي برابطه).
 */
data class LinkUpdate(
    /// معرّف الفيديو — متطلّب
    val videoId: String,
    /// رابط يوتيوب للفيديو
    val ytUrl: String,
    /// فهرس المقطع داخل القائمة
    val playlistIndex: Int = 0,
    /// رابط القائمة الأصلية
    val playlistUrl: String = "",
    /// هل تم الربط يدوياً؟
    val manuallyLinked: Boolean = false,
)
