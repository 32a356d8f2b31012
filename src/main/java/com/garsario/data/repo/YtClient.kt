package com.garsario.data.repo

// ── وصف عميل InnerTube: الاسم، المعرّف، الإصدار، جسم الطلب، UA و Referer ──
data class YtClient(
    val name: String, val id: String, val version: String, val body: String,
    val ua: String, val referer: String = ""
)
