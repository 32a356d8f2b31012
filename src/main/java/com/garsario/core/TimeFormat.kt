/*
 * Turns an epoch-ms timestamp into a relative Arabic phrase chosen by whole seconds elapsed,
 * falling back to a yyyy-MM-dd date after a week.
 */
package com.garsario.core

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Short Arabic "time ago" string from an epoch-ms timestamp. */
fun timeAgoAr(epochMs: Long): String {
    if (epochMs <= 0) return ""
    // Integer division: 7,200 s gives 2 hours, and a future timestamp gives a negative diff, which
    // takes the first branch.
    val diff = (System.currentTimeMillis() - epochMs) / 1000
    return when {
        diff < 60         -> "قبل لحظات"
        diff < 3_600      -> "قبل ${diff / 60} دقيقة"
        diff < 86_400     -> "قبل ${diff / 3_600} ساعة"
        diff < 604_800    -> "قبل ${diff / 86_400} يوم"
        else              -> SimpleDateFormat(
                                "yyyy-MM-dd", Locale.US
                             ).format(Date(epochMs))
    }
}
