package com.garsario.ui.navigation

import android.content.Context
import android.net.Uri
import android.widget.Toast
import com.garsario.AppGraph
import com.garsario.data.repo.JobRepository

/**
 * Resumes a pending job from the folder the user picked, drops it from the
 * pending-import list and warns when no matching files were found.
 */
internal suspend fun resumeFromPicker(
    jobsRepo: JobRepository,
    target: JobRepository.PendingJobSummary,
    uri: Uri,
    graph: AppGraph,
    context: Context,
) {
    val newId = jobsRepo.resumeFromSummary(target, uri)
    // Dropped even when nothing resumed, so a folder without matches still removes the job from
    // the pending list.
    graph.pendingJobsImport.value =
        graph.pendingJobsImport.value.filterNot { it.id == target.id }
    // A null id means nothing was resumed.
    if (newId == null) {
        Toast.makeText(
            context,
            "لم يُعثر على ملفات مطابقة في هذا المجلد",
            Toast.LENGTH_LONG,
        ).show()
    }
}
