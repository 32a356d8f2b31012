/*
 * Holds the whole YouTube screen state as one immutable value: link text and its error, download
 * settings, analysis phase with its result or error, selected items, duplicate and folder-match
 * checks, numbering progress, favorite ids and a one-time message. As a data class, it gets copy()
 * for changing single fields and equality for comparing snapshots.
 */
package com.garsario.ui.youtube

import com.garsario.core.model.DownloadType
import com.garsario.core.model.PlaybackSpeed
import com.garsario.core.model.SilenceMode
import com.garsario.core.model.YoutubeAnalyzeResponse
import com.garsario.data.repo.MissingCheckOutcome
import com.garsario.data.repo.PlaylistMatcher

/**
 * The defaults give the starting state: phase INPUT, VIDEO download, bitrateKbps 0, NORMAL speed,
 * silence DISABLED, empty sets, false flags and null results.
 */
data class YoutubeUiState(
    val url: String = "",
    val urlError: String? = null,
    val downloadType: DownloadType = DownloadType.VIDEO,
    val bitrateKbps: Int = 0,
    val speed: PlaybackSpeed = PlaybackSpeed.NORMAL,
    val silenceMode: SilenceMode = SilenceMode.DISABLED,
    val phase: YoutubePhase = YoutubePhase.INPUT,
    val result: YoutubeAnalyzeResponse? = null,
    val error: String? = null,
    val selectedItems: Set<String> = emptySet(),
    val loadingSizes: Boolean = false,
    // ---- 重複偵測 ----
    /** 非 null ⇒ 有重複提示。 */
    val duplicateAlert: DuplicateAlert? = null,
    /** 重複資料夾檢查進行中。 */
    val duplicateFolderChecking: Boolean = false,
    /** 最近一次重複資料夾檢查結果（null ⇒ 尚未檢查或已重置）。 */
    val duplicateFolderCheck: MissingCheckOutcome? = null,
    /** 資料夾與播放清單的比對結果。 */
    val folderMatch: PlaylistMatcher.FolderMatchResult? = null,
    /** 資料夾比對進行中。 */
    val matchingFolder: Boolean = false,
    // ---- 序號整理 ----
    val numberingInProgress: Boolean = false,
    val numberingResult: String? = null,
    // YT 最愛影片 Id 集。
    val ytFavoriteIds: Set<String> = emptySet(),
    // 一次性訊息。
    val linkMessage: String? = null,
)
