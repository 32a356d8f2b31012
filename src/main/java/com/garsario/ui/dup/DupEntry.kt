package com.garsario.ui.dup

/** عنصر واحد (صورة/فيديو/مجلد) داخل مجموعة تكرار. */
data class DupEntry(
    val name: String,
    val path: String,
    val uri: String,
    val size: Long,
)
