package com.garsario.ui.youtube

// YouTube 分頁頂層模式：「分析連結 | 搜尋」。
internal enum class YoutubeMainTab { ANALYZE, SEARCH }
