/*
 * Turns each progress pair into a Running state unless the model is in Review.
 */
package com.garsario.ui.library

import kotlin.Pair
import kotlinx.coroutines.flow.FlowCollector

internal class ProgressCollector(private val model: SmartLinkViewModel) : FlowCollector<Pair<Int, Int>?> {
    override suspend fun emit(value: Pair<Int, Int>?) {
        if (model._state.value !is SmartLinkState.Review) {
            // A null value becomes 0 of 0, and the title is left blank.
            val current = value ?: 0 to 0
            model._state.value = SmartLinkState.Running(done = current.first, total = current.second, currentTitle = "")
        }
    }
}
