/*
 * Feeds each progress emission of the task into the model through ProgressCollector.
 */
package com.garsario.ui.library

import com.garsario.AppGraph

internal suspend fun collectProgress(task: AppGraph.BackgroundTask, model: SmartLinkViewModel) {
    task.progress.collect(ProgressCollector(model = model))
}
