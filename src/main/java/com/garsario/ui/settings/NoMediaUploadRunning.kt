package com.garsario.ui.settings

import com.garsario.AppGraph

/**
 * Predicato puro: true se NESSUN task in background ha `notifId == 6006`.
 */
internal fun noMediaUploadRunning(
    bgTasks: List<AppGraph.BackgroundTask>
): Boolean = bgTasks.none { it.notifId == AppGraph.BackgroundNotifIds.UPLOAD_MEDIA }
