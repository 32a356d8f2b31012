package com.garsario.data.history

/** يُسجّل كل زوج من المسارات ضمن المجموعة كتكرار مُستبعَد. */
internal suspend fun DownloadHistoryStore.dismissDuplicateGroup(localPaths: List<String>) {
    // A group of n paths records n(n-1)/2 pairs, so four paths give six.
    for (i in localPaths.indices) {
        for (j in i + 1 until localPaths.size) {
            dismissedDuplicateDao.dismiss(
                LibraryIssueDetector.duplicatePairKey(localPaths[i], localPaths[j]),
            )
        }
    }
}
