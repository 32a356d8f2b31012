package com.garsario.ui.merge

import android.net.Uri

/**
 * دمج — مهمة واحدة: صوت/موسيقى + صورة/فيديو.
 * → فيديو بالصوت المختار (بدون فقدان جودة عند دمج فيديو+صوت).
 * إن كان الأساسي صورة تُولِّد فيديو لها بطول الصوت.
 */
data class MergeUiState(
    val primaryUri: Uri? = null,   // صورة أو فيديو أساسي
    val primaryName: String = "",
    val audioUri: Uri? = null,     // ملف الصوت / الموسيقى
    val audioName: String = "",
    val merging: Boolean = false,
    val progress: Int = 0,         // 0..100
    val resultPath: String? = null,
    val error: String? = null,
)
