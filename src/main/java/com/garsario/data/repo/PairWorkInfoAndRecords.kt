package com.garsario.data.repo

import androidx.work.WorkInfo
import com.garsario.core.model.DownloadRecord

/** يُقرن قائمة WorkInfo بسجلات التنزيل في زوج واحد داخل [YoutubeRepository.startDownloadLifecycleWatcher]. */
internal fun pairWorkInfoAndRecords(
    wis: List<WorkInfo>,
    records: List<DownloadRecord>
): Pair<List<WorkInfo>, List<DownloadRecord>> = wis to records
