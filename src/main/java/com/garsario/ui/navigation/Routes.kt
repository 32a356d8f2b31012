/*
 * Keeps every navigation route string in one object. OPERATION and LOG hold placeholders, and the
 * operation and log helpers build a matching concrete path for each.
 */
package com.garsario.ui.navigation

import com.garsario.core.model.Operation

object Routes {
    const val HOME = "home"
    const val OPERATION = "operation/{op}"
    const val JOBS = "jobs"
    const val LOG = "log/{jobId}"
    const val DUP = "dup"
    const val ADMIN_ADS = "admin_ads"
    const val STATS = "stats"
    const val SETTINGS = "settings"
    const val ANALYSIS_HISTORY = "analysis_history"
    const val YOUTUBE = "youtube"
    const val DIAGNOSTIC_LOG = "diagnostic_log"
    const val REGEX = "regex"
    const val FAVORITES = "favorites"
    const val SCAN = "scan"
    const val COMPARE = "compare"
    const val LIBRARY_ISSUES = "library_issues"
    const val MERGE = "merge"
    const val DOWNLOAD_HISTORY = "download_history"
    const val FACEBOOK_DOWNLOAD = "facebook_download"
    const val SUGGESTIONS = "suggestions"
    const val SMART_LINK = "smart_link"

    /**
     * Fills the {op} slot with op.name, so the receiving screen must look up the operation by that
     * same name.
     */
    fun operation(op: Operation) = "operation/${op.name}"
    /**
     * A job id of 42 yields log/42, which matches LOG.
     */
    fun log(jobId: Long) = "log/$jobId"
}
