package com.garsario.ui.library

import com.garsario.core.model.HistoryEntry
import com.garsario.core.model.LinkCandidate

// =====================================================================================
// SmartLinkState
// —— AI Smart Link 的会话临时状态 ——
// 
// 该类型反映"点击按钮 → 流式匹配 → 用户审阅 → 结果"整个流程。
// =====================================================================================
sealed interface SmartLinkState {
    /** 未启动或已结束。 */
    object Idle : SmartLinkState

    /** 流式匹配进行中。 */
    data class Running(val done: Int, val total: Int, val currentTitle: String) : SmartLinkState

    /** 一轮匹配跑完，等待用户确认/取消。 */
    data class Review(
        val groups: List<CandidateGroup>,
        /** 未关联的条目。 */
        val unlinkedEntries: List<HistoryEntry> = emptyList(),
        /** 单次提示（例如"没有新的候选"）。 */
        val toast: String? = null
    ) : SmartLinkState

    /** 用户确认后已应用的关联结果。 */
    data class Applied(val linked: List<LinkCandidate>) : SmartLinkState
}
